/*
 * Collects fixed file names for publication content: the publication XML variants, one per screen
 * size, plus the book.json name. publicationXmls lists the six XML names in a fixed order for
 * callers to iterate.
 */
package com.allalin.androidreader;

import java.util.Arrays;
import java.util.List;

/**
 * A class to hold application constants, mostly filenames of xml components.
 */
public class Constants {

    // possible xml filenames for the settings & config file
    public static final String iPadXml = "publication.xml";
    public static final String Android1280x800Xml = "publication_1280x800.xml";
    public static final String Android1024x600Xml = "publication_1024x600.xml";
    public static final String Android568x320Xml = "publication_568x320.xml";
    public static final String Android667x375Xml = "publication_667x375.xml";
    public static final String Android736x414Xml = "publication_736x414.xml";

    public static final String HPUB_BOOK = "book.json";

    /**
     * Fixed-size list from Arrays.asList, so adding or removing entries at run time throws.
     */
    public static final List<String> publicationXmls = Arrays.asList(
            iPadXml,
            Android1280x800Xml,
            Android1024x600Xml,
            Android568x320Xml,
            Android667x375Xml,
            Android736x414Xml);
    public static final String twixl_release_name = "Port Ellen";

}
