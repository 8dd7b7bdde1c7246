// Stand-in for LDLib2's XmlUtils: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlUtils {
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private XmlUtils() {
    }

    /** Parses XML text; null when it isn't well-formed. */
    @Nullable
    public static Document loadXml(String xml) {
        try {
            return documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (IOException | SAXException | ParserConfigurationException e) {
            return null;
        }
    }

    /** Reads an XML resource; null when it is missing or isn't well-formed. */
    @Nullable
    public static Document loadXml(Identifier location) {
        var resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            return documentBuilderFactory.newDocumentBuilder().parse(in);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            return null;
        }
    }
}
