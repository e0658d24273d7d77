/*
 * Declares fixed string constants, all sharing one prefix, that other code references by name so
 * each category string is spelled in one place; the class holds no state and no behaviour.
 */
package com.galberix.app.utils;

public class AnalyticsConstants {
    public static final String OUTSTATION_SEARCH_FORM_CATEGORY = "MAND_OUTSTATION_SEARCH_FORM";
    public static final String OUTSTATION_SEARCH_CATEGORY = "MAND_OUTSTATION_SEARCH";
    public static final String OUTSTATION_DETAIL_CATEGORY = "MAND_OUTSTATION_DETAIL";
    public static final String CAB_AUTO_BOOK_CATEGORY = "MAND_CAB_AUTO_BOOK";
    public static final String CAB_AUTO_CATEGORY = "MAND_CAB_AUTO";
    public static final String HOMEPAGE_CATEGORY = "MAND_HOMEPAGE";
    public static final String HOMEPAGE_CATEGORY_CARD = "MAND_HOMEPAGE_CARD";
    public static final String UBER_VIEW = "MAND_UBER_VIEW";
}
