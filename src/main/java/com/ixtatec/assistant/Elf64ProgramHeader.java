/*
 * Reads one 64-bit ELF program header entry, found at the table offset plus index times entry
 * size, and keeps only its type, file offset, virtual address and memory size.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64ProgramHeader extends Table.ElfProgramHeader {
    public Elf64ProgramHeader(BufferSource bufferSource, Table.ElfHeader header, long index) throws IOException {
        ByteBuffer wordBuffer = ByteBuffer.allocate(8);
        wordBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long offset = header.programHeaderOffset + header.programHeaderEntrySize * index;

        type = bufferSource.readWord(wordBuffer, 0 + offset);
        fileOffset = bufferSource.readLong(wordBuffer, 8 + offset);
        virtualAddress = bufferSource.readLong(wordBuffer, 0x10 + offset);
        // 0x28 is the memory size; the physical address at 0x18 and the file size at 0x20 are
        // skipped.
        memorySize = bufferSource.readLong(wordBuffer, 0x28 + offset);
    }
}
