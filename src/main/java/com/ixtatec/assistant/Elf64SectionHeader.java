/*
 * Reads only the 32-bit info field of the 64-bit section header at the given index, at table start
 * plus index times entry size plus 0x2c.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64SectionHeader extends Table.ElfSectionHeader {
    public Elf64SectionHeader(BufferSource bufferSource, Table.ElfHeader header, int index) throws IOException {
        ByteBuffer wordBuffer = ByteBuffer.allocate(8);
        wordBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        info = bufferSource.readWord(wordBuffer, header.sectionHeaderOffset + header.sectionHeaderEntrySize * index + 0x2c);
    }
}
