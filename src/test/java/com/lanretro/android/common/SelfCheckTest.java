/*
 * Runs two self-check programs with standard output captured and judges them by what they print.
 * Base64.main must print PASS!! twice and never FAIL. For Fuzz.main, every round must report OK =
 * true unless its random input starts with a redundant sign byte.
 */
package com.lanretro.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rentevo.android.pkiclient.application.Base64;

public class SelfCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Output is swapped for an auto-flushing buffer. The finally block restores the real
     * System.out even if main throws.
     */
    private static String printedBy(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void base64PassesForAFileAndForTestData() throws Exception {
        File file = folder.newFile("sample.txt");
        Files.write(file.toPath(), "Hello, self-check.\nA second line of text.\n".getBytes("UTF-8"));
        String printed = printedBy(() -> Base64.main(new String[] { file.getPath() }));
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // exactly the number of PASS!! marks.
        assertEquals(printed, 2, printed.split("PASS!!", -1).length - 1);
        assertFalse(printed, printed.contains("FAIL"));
    }

    @Test
    public void everyFuzzRoundComesBackWhole() {
        String printed = printedBy(() -> Fuzz.main(new String[0]));
        // BigInteger drops a leading byte that only repeats the sign, so a random input that
        // starts with one (00 then below 80, or ff then 80 and above) can't come back whole.
        Matcher round = Pattern.compile("input=\t(\\S\\S) (\\S)[^\n]*\n(?:[^\n]*\n){3}OK = (\\w+)").matcher(printed);
        int rounds = 0;
        for (; round.find(); rounds++) {
            // Digits 0 to 7 compare below "8", while 8, 9 and a to f compare at or above it,
            // because lowercase letters sort after digits.
            boolean signByte = round.group(1).equals("00") && round.group(2).compareTo("8") < 0
                    || round.group(1).equals("ff") && round.group(2).compareTo("8") >= 0;
            assertTrue(printed, signByte || round.group(3).equals("true"));
        }
        // Exactly 20 rounds must be found, so a change in the output format can't pass by matching
        // none.
        assertEquals(20, rounds);
    }
}
