/*
 * Decodes a SunFeature time string into a time proxy that keeps the raw string. Parts are peeled
 * off in order: an iteration suffix after ':', then a runtime prefix before '/', then a data time
 * that is a single epoch-millisecond instant or a start-end range joined by '-'. Encoding is not
 * supported.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.ComparableRange
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SunFeatureTimeSerializer : KSerializer<SunFeatureDataTimeProxy> {

    override val descriptor = PrimitiveSerialDescriptor("SunFeatureTimeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SunFeatureDataTimeProxy) {
        // Always throws IllegalStateException, so this serializer can only decode.
        error("serialization not supported")
    }

    override fun deserialize(decoder: Decoder): SunFeatureDataTimeProxy {
        val value = decoder.decodeString()

        // Iteration is stripped first because it ends the string, e.g. "1000/2000-3000:4" gives
        // "1000/2000-3000" and 4, then runtime 1000 and the range 2000 to 3000.
        val (runtimeDataTime, iteration) = value.separateIteration()
        val (dataTime, runtime) = runtimeDataTime.separateRuntime()

        // valid_time will either be:
        // 1. an instant (eg: 1631521680000)
        // 2. a range (eg: 1631521680000-1641521680000)
        val components = dataTime.split("-", limit = 2)
        return if (components.size == 2) {
            SunFeatureDataTimeRangeProxy(
                value,
                ComparableRange(
                    components[0].toInstant(),
                    components[1].toInstant()
                ),
                runtime,
                iteration
            )
        } else {
            SunFeatureDataTimeInstantProxy(
                value,
                components[0].toInstant(),
                runtime,
                iteration
            )
        }
    }

    private fun String.separateIteration(): Pair<String, Int?> {
        val components = this.split(":", limit = 2)
        val iteration = if (components.size == 2) {
            // Throws NumberFormatException when the text after ':' is not an integer.
            components[1].toInt()
        } else {
            null
        }
        return components[0] to iteration
    }

    private fun String.separateRuntime(): Pair<String, Instant?> {
        val components = this.split("/", limit = 2)
        return if (components.size == 2) {
            // The runtime is the part before '/', and the data time is what follows it.
            components[1] to components[0].toInstant()
        } else {
            components[0] to null
        }
    }

    /**
     * Text is read as epoch milliseconds, and toLong throws NumberFormatException on anything
     * non-numeric.
     */
    private fun String.toInstant() = Instant.fromEpochMilliseconds(this.toLong())
}
