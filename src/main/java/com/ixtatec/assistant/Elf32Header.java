/*
 * Reads the fixed fields of a 32-bit ELF file header through a BufferSource, in the file's byte
 * order. It then hands out 32-bit program headers, section headers and symbol tables that reuse
 * this header's table offsets, entry sizes and endianness.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends Table.ElfHeader {
    private final BufferSource bufferSource;

    public Elf32Header(boolean bigEndian, BufferSource bufferSource) throws IOException {
        this.bigEndian = bigEndian;
        this.bufferSource = bufferSource;

        // Four bytes fit the widest field read here, the 32-bit table offsets; the byte order set
        // now applies to every read through this buffer.
        ByteBuffer wordBuffer = ByteBuffer.allocate(4);
        wordBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        type = bufferSource.readHalf(wordBuffer, 0x10);
        // 0x1c and 0x20 are the ELF32 program and section header table offsets; the half-word
        // sizes, counts and name index follow from 0x2a to 0x32.
        programHeaderOffset = bufferSource.readWord(wordBuffer, 0x1c);
        sectionHeaderOffset = bufferSource.readWord(wordBuffer, 0x20);
        programHeaderEntrySize = bufferSource.readHalf(wordBuffer, 0x2a);
        programHeaderCount = bufferSource.readHalf(wordBuffer, 0x2c);
        sectionHeaderEntrySize = bufferSource.readHalf(wordBuffer, 0x2e);
        sectionHeaderCount = bufferSource.readHalf(wordBuffer, 0x30);
        sectionNameIndex = bufferSource.readHalf(wordBuffer, 0x32);
    }

    @Override
    public Table.ElfSymbolTable getSymbolTable(long offset, int entrySize) throws IOException {
        return new Ref32Entry(bufferSource, this, offset, entrySize);
    }

    @Override
    public Table.ElfProgramHeader getProgramHeader(long index) throws IOException {
        return new Elf32ProgramHeader(bufferSource, this, index);
    }

    @Override
    public Table.ElfSectionHeader getSectionHeader(int index) throws IOException {
        return new Elf32SectionHeader(bufferSource, this, index);
    }
}
