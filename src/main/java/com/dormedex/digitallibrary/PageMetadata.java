package com.dormedex.digitallibrary;

/**
 * Display flags for page metadata shown in the reader's pop-ups.
 */
public class PageMetadata {
    /**
     * When false, a pop-up title keeps the segment labels only for footnotes and sources; other
     * content types show the title without them.
     */
    public static boolean showAllSegmentLabels = false;
}
