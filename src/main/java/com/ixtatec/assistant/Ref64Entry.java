/*
 * Reads one entry made of two 8-byte longs, tag then value, from a table, in the byte order the
 * header declares.
 */
package com.ixtatec.assistant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Ref64Entry extends Table.ElfSymbolTable {

  public Ref64Entry(BufferSource bufferSource, Table.ElfHeader header,
          long byteOffset, int index) throws IOException {
    super();
    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
    byteBuffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    // Entries are 16 bytes apart, so entry 3 starts 48 bytes past byteOffset.
    byteOffset += index * 16;
    tag = bufferSource.readLong(byteBuffer, byteOffset);
    byteOffset += 8;
    value = bufferSource.readLong(byteBuffer, byteOffset);
   }
}
