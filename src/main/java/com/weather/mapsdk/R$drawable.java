package com.weather.mapsdk;

/**
 * Generated resource ids for drawables; each value must match the compiled resource table, so they
 * are not edited by hand.
 */
public abstract class R$drawable {
    public static final int current_selected_location = 2131230945;
    public static final int local_radar_sweep_arm_blue = 2131231524;
    public static final int local_radar_sweep_arm_pink = 2131231525;
    public static final int local_radar_sweep_arm_white = 2131231526;
    public static final int map_earthquake_date1 = 2131231547;
    public static final int map_earthquake_date2 = 2131231548;
    public static final int map_earthquake_date3 = 2131231549;
    public static final int map_earthquake_date4 = 2131231550;
    public static final int map_lightning = 2131231570;
    /**
     * Storm cell arrow and cell icons exist for types 0, 1, 3, 4 and 5; there is no type 2
     * constant, so a lookup by type number must handle 2 separately.
     */
    public static final int map_stormcell_arrow_type0 = 2131231572;
    public static final int map_stormcell_arrow_type1 = 2131231573;
    public static final int map_stormcell_arrow_type3 = 2131231575;
    public static final int map_stormcell_arrow_type4 = 2131231576;
    public static final int map_stormcell_arrow_type5 = 2131231577;
    public static final int map_stormcell_type0 = 2131231580;
    public static final int map_stormcell_type1 = 2131231581;
    public static final int map_stormcell_type3 = 2131231583;
    public static final int map_stormcell_type4 = 2131231584;
    public static final int map_stormcell_type5 = 2131231585;
    /**
     * Tropical icons come in current and "_past" pairs, and hurricanes add numbered variants 1 to
     * 5 in both forms.
     */
    public static final int map_trop_depression = 2131231587;
    public static final int map_trop_depression_past = 2131231588;
    public static final int map_trop_hurricane = 2131231589;
    public static final int map_trop_hurricane1 = 2131231590;
    public static final int map_trop_hurricane2 = 2131231591;
    public static final int map_trop_hurricane3 = 2131231592;
    public static final int map_trop_hurricane4 = 2131231593;
    public static final int map_trop_hurricane5 = 2131231594;
    public static final int map_trop_hurricane_past = 2131231595;
    public static final int map_trop_hurricane_past1 = 2131231596;
    public static final int map_trop_hurricane_past2 = 2131231597;
    public static final int map_trop_hurricane_past3 = 2131231598;
    public static final int map_trop_hurricane_past4 = 2131231599;
    public static final int map_trop_hurricane_past5 = 2131231600;
    public static final int map_trop_tropical = 2131231601;
    public static final int map_trop_tropical_past = 2131231602;
    public static final int temperature_plot_icon = 2131231876;
}
