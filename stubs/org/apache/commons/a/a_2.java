/*
 * Adapter: Apache Commons IO's FilenameUtils under the obfuscated name the app calls
 * (org.apache.commons.a.a_2); hands on to the served commons-io.
 */
package org.apache.commons.a;

import org.apache.commons.io.FilenameUtils;

public final class a_2 {

    private a_2() {
    }

    /** getName(path): the file name after the last separator, e.g. "b.jpg" for "http://h/a/b.jpg". */
    public static String b(String path) {
        return FilenameUtils.getName(path);
    }
}
