/*
 * Reads only the info word of the 32-bit section header at the given index, at table start plus
 * index times entry size plus 0x1c.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32SectionHeader extends Table.ElfSectionHeader {
    public Elf32SectionHeader(BufferSource bufferSource, Table.ElfHeader header, int index) throws IOException {
        ByteBuffer wordBuffer = ByteBuffer.allocate(4);
        wordBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        info = bufferSource.readWord(wordBuffer, header.sectionHeaderOffset + header.sectionHeaderEntrySize * index + 0x1c);
    }
}
