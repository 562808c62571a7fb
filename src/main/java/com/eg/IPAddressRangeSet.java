/*
 * Parses a GeoMap XML file into immutable range records and publishes them in a volatile list,
 * which all callers read through one lazily created instance. getMasterInstance creates the
 * instance and loads the file once. refresh can run again later to put a new list in place.
 * Readers always see either the complete old list or the complete new one. Two static helpers
 * check the text form of IPv4 and IPv6 addresses.
 */
package com.eg;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The IP address ranges of the GeoMap XML file, each with its location. One shared set is
 * loaded from RumConstants.GEO_MAP_XML when first asked for.
 */
public class IPAddressRangeSet {

    /**
     * One range of the GeoMap file: its first and last address and its location.
     */
    record IPAddressRange(String first, String last, String location) {
    }

    private static IPAddressRangeSet masterInstance = null;
    volatile List<IPAddressRange> ranges = List.of();

    /**
     * Returns the shared set, loading it from the GeoMap XML file on first use. A file that
     * cannot be read is logged and leaves the set empty.
     */
    public static synchronized IPAddressRangeSet getMasterInstance() {
        // The instance is stored before the load is tried. A failed first load therefore still
        // leaves a usable empty set, and later calls do not retry the load.
        if (masterInstance == null) {
            masterInstance = new IPAddressRangeSet();
            try {
                masterInstance.refresh(RumConstants.GEO_MAP_XML);
            } catch (Exception ex) {
                PropFilesTracker.logger.error("Error in loading GeoMap XML file {} ", RumConstants.GEO_MAP_XML, ex);
            }
        }
        return masterInstance;
    }

    /**
     * Reads the ranges of a GeoMap XML file, one range element each, and replaces the old ones
     * only once all of them are built. A file that cannot be read throws and the old ranges stay.
     */
    public void refresh(String path) throws Exception {
        // Every range element is taken, however deeply it is nested. A missing attribute comes
        // back from getAttribute as an empty string.
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                .getElementsByTagName("range");
        List<IPAddressRange> newRanges = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element range = (Element) elements.item(i);
            newRanges.add(new IPAddressRange(range.getAttribute("first"), range.getAttribute("last"),
                    range.getAttribute("location")));
        }
        // An unmodifiable copy is assigned in one volatile write, so no reader ever sees a list
        // that is only half built.
        ranges = List.copyOf(newRanges);
        PropFilesTracker.logger.info("Loaded {} IP address ranges from {}", newRanges.size(), path);
    }

    public static boolean isValidIpv4Address(String address) {
        return InetAddressValidator.getInstance().isValidInet4Address(address);
    }

    public static boolean isValidIpv6Address(String address) {
        return InetAddressValidator.getInstance().isValidInet6Address(address);
    }
}
