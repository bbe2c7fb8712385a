/*
 * Fills {name} placeholders in a template: from creates the formatter, with records names and
 * values in insertion order, and format applies them one after another.
 */
package com.dornevia.whitebox.core.utilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Tag format. Substitute tag pattern with tag value
 */
public class TagFormat {
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();
    private final String format;

    public static TagFormat from(String format) {
        return new TagFormat(format);
    }

    private TagFormat(String format ) {
        this.format = format;
    }

    public TagFormat with(String name, Object value) {
        // Stored as a regex with escaped braces, so regex metacharacters in a name alter the
        // pattern.
        tags.put("\\{" + name + "\\}", value);

        return this;
    }

    public String format() {
        String formattedString;

        try {
            formattedString = format;
            for(Map.Entry<String, Object> tag: tags.entrySet()) {
                // Each replacement runs on the previous result, so a value containing a later tag
                // is replaced too; a null value becomes "null".
                formattedString = formattedString.replaceAll(tag.getKey(), Matcher.quoteReplacement(String.valueOf(tag.getValue())));
            }
        } catch (Exception e) {
            // On any failure, the untouched template is returned.
            formattedString = format;
        }

        return formattedString;
    }

}
