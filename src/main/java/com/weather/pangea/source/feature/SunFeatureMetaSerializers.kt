package com.weather.pangea.source.feature

import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.source.raster.SunRasterGeoBounds
import com.weather.pangea.time.TimeSpan
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Decode-only: a product's default validity, given in seconds after each time.
 */
internal object SunFeatureValiditySerializer : KSerializer<Validity> {
    /**
     * A LONG descriptor: the value is a bare number of seconds.
     */
    override val descriptor = PrimitiveSerialDescriptor("SunFeatureValiditySerializer", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Validity) {
        // Always throws IllegalStateException; this serializer only decodes.
        error("serialization not supported")
    }

    /**
     * For example, 3600 decodes to Validity(3600 seconds, TimeSpan.ZERO).
     */
    override fun deserialize(decoder: Decoder): Validity = Validity(TimeSpan(seconds = decoder.decodeLong()), TimeSpan.ZERO)
}

/**
 * Decode-only: a time mode named in any case, e.g. "ranged"; an unknown name fails the decoding.
 */
internal object SunFeatureTimeModeSerializer : KSerializer<FeatureTimeMode> {
    override val descriptor = PrimitiveSerialDescriptor("SunFeatureTimeModeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: FeatureTimeMode) {
        error("serialization not supported")
    }

    /**
     * uppercase() ignores the default locale, so "timed" maps to TIMED everywhere. An unknown name
     * throws IllegalArgumentException from valueOf.
     */
    override fun deserialize(decoder: Decoder): FeatureTimeMode = FeatureTimeMode.valueOf(decoder.decodeString().uppercase())
}

/**
 * Decode-only: bounds the product covers, in the tile server's form
 * `{"tl": {"lat", "lng"}, "br": {"lat", "lng"}}`, clamped to valid coordinates.
 */
internal object SunFeatureCoverageSerializer : KSerializer<GeoBounds> {
    /**
     * Reuses the raster bounds descriptor, so both products share one JSON shape.
     */
    override val descriptor: SerialDescriptor = SunRasterGeoBounds.serializer().descriptor

    override fun serialize(encoder: Encoder, value: GeoBounds) {
        error("serialization not supported")
    }

    /**
     * Decodes the raster form, then keeps only its bounds.
     */
    override fun deserialize(decoder: Decoder): GeoBounds = SunRasterGeoBounds.serializer().deserialize(decoder).bounds
}
