/*
 * Reads one 32-bit ELF program header entry, found at the table offset plus index times entry
 * size, and keeps only its type, file offset, virtual address and memory size.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32ProgramHeader extends Table.ElfProgramHeader {
    public Elf32ProgramHeader(BufferSource bufferSource, Table.ElfHeader header, long index) throws IOException {
        ByteBuffer wordBuffer = ByteBuffer.allocate(4);
        wordBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Example: a table at 0x34 with 32-byte entries puts index 2 at 0x34 + 64 = 0x74.
        long offset = header.programHeaderOffset + header.programHeaderEntrySize * index;
        type = bufferSource.readWord(wordBuffer, 0 + offset);
        fileOffset = bufferSource.readWord(wordBuffer, 4 + offset);
        virtualAddress = bufferSource.readWord(wordBuffer, 8 + offset);
        // 0x14 is the memory size; the physical address at 0x0c and the file size at 0x10 are
        // skipped.
        memorySize = bufferSource.readWord(wordBuffer, 0x14 + offset);
    }
}
