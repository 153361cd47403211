/*
 * Reads the fixed fields of a 64-bit ELF file header through a BufferSource, in the file's byte
 * order. It then hands out 64-bit program headers, section headers and symbol tables that reuse
 * this header's table offsets, entry sizes and endianness.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DexOptimizer extends Table.ElfHeader {
    private final BufferSource bufferSource;

    public DexOptimizer(boolean bigEndian, BufferSource bufferSource) throws IOException {
        this.bigEndian = bigEndian;
        this.bufferSource = bufferSource;

        // Eight bytes fit the widest field read here, the 64-bit table offsets; the byte order set
        // now applies to every read through this buffer.
        ByteBuffer wordBuffer = ByteBuffer.allocate(8);
        wordBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        type = bufferSource.readHalf(wordBuffer, 0x10);
        // 0x20 and 0x28 are the ELF64 program and section header table offsets; the half-word
        // sizes, counts and name index follow from 0x36 to 0x3e.
        programHeaderOffset = bufferSource.readLong(wordBuffer, 0x20);
        sectionHeaderOffset = bufferSource.readLong(wordBuffer, 0x28);
        programHeaderEntrySize = bufferSource.readHalf(wordBuffer, 0x36);
        programHeaderCount = bufferSource.readHalf(wordBuffer, 0x38);
        sectionHeaderEntrySize = bufferSource.readHalf(wordBuffer, 0x3a);
        sectionHeaderCount = bufferSource.readHalf(wordBuffer, 0x3c);
        sectionNameIndex = bufferSource.readHalf(wordBuffer, 0x3e);
    }

    @Override
    public Table.ElfSymbolTable getSymbolTable(long offset, int entrySize) throws IOException {
        return new Ref64Entry(bufferSource, this, offset, entrySize);
    }

    @Override
    public Table.ElfProgramHeader getProgramHeader(long index) throws IOException {
        return new Elf64ProgramHeader(bufferSource, this, index);
    }

    @Override
    public Table.ElfSectionHeader getSectionHeader(int index) throws IOException {
        return new Elf64SectionHeader(bufferSource, this, index);
    }
}
