/*
 * Checks Base64Util's encode and decode against the JDK MIME encoder. It also checks the
 * command-line entry, which rewrites a key in a properties file in encoded form only when another
 * key in that file says Y.
 */
package dalberio.platform.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class Base64UtilTest {
    @TempDir
    Path tmp;

    @Test
    void encodesAsStandardBase64AndDecodesBack() {
        for (String s : new String[]{"a", "ab", "abc", "abcd", "sécret", "x".repeat(100)}) {
            String enc = Base64Util.encode(s);
            // Strings are compared as ISO-8859-1 bytes, so é counts as one byte. The 100-character
            // string encodes to 136 characters, more than the MIME line length of 76, so the line
            // break is compared too.
            assertEquals(Base64.getMimeEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)), enc, s);
            assertEquals(s, Base64Util.decode(enc));
        }
    }

    @Test
    void commandLineEncodesTheKeyOnlyWhenTheConditionIsY() throws Exception {
        Path props = tmp.resolve("app.properties");
        Files.write(props, "password=secret\nencode=n\n".getBytes());
        // The arguments are the properties file, the key to encode and the key holding the
        // condition; with n the value stays as written.
        Base64Util.main(new String[]{props.toString(), "password", "encode"});
        assertEquals("secret", load(props).getProperty("password"));

        Files.write(props, "password=secret\nencode=Y\n".getBytes());
        // Y turns the value into its encoded form in the file.
        Base64Util.main(new String[]{props.toString(), "password", "encode"});
        assertEquals("c2VjcmV0", load(props).getProperty("password"));

        // a missing key fails before the file is rewritten
        Files.write(props, "encode=y\n".getBytes());
        // The exception comes from the absent key, and the file keeps its old content.
        assertThrows(NullPointerException.class, () -> Base64Util.main(new String[]{props.toString(), "password", "encode"}));
        assertEquals("y", load(props).getProperty("encode"));
    }

    static Properties load(Path p) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(p.toFile())) {
            props.load(in);
        }
        return props;
    }
}
