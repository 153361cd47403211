package com.ixtatec.assistant;

import java.io.IOException;

/**
 * The parts of an ELF file the readers fill: the file header, program and section headers and the
 * dynamic section entries. Each 32-bit or 64-bit reader sets the fields from its own layout.
 */
public interface Table {

    abstract class ElfHeader {
        public boolean bigEndian;
        public int type;
        public long programHeaderOffset;
        public long sectionHeaderOffset;
        public int programHeaderEntrySize;
        public int programHeaderCount;
        public int sectionHeaderEntrySize;
        public int sectionHeaderCount;
        public int sectionNameIndex;

        public abstract ElfSymbolTable getSymbolTable(long offset, int entrySize) throws IOException;

        public abstract ElfProgramHeader getProgramHeader(long index) throws IOException;

        public abstract ElfSectionHeader getSectionHeader(int index) throws IOException;
    }

    abstract class ElfProgramHeader {
        public long type;
        public long fileOffset;
        public long virtualAddress;
        public long memorySize;
    }

    abstract class ElfSectionHeader {
        public long info;
    }

    /**
     * One entry of the dynamic section: a tag and its value.
     */
    abstract class ElfSymbolTable {
        public long tag;
        public long value;
    }
}
