/*
 * Checks the bytes buildDataPacket produces for a single text value.
 */
package com.lanvofen.dde;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class JavaDDEServerTest {

    /**
     * An XlTable answer to an Excel request: a one-cell table header (type 0x10, 4 bytes: 1 row,
     * 1 column), then a string block (type 0x02, length + 1) holding the length byte and the text.
     */
    @Test
    public void answersAnXlTableRequestWithAOneCellStringTable() {
        byte[] packet = JavaDDEServer.buildDataPacket("1.5");

        // Each type and length is two bytes, low byte first, so 0x10, 0 is type 0x10 and 4, 0 is
        // length 4. The text "1.5" has 3 characters, so the string block's length is 4.
        assertArrayEquals(new byte[] {
                0x10, 0, 4, 0, 1, 0, 1, 0,
                0x02, 0, 4, 0, 3, '1', '.', '5' }, packet);
    }
}
