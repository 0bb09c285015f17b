/*
 * Opens the index constituents dialog when run as a command, and provides static byte helpers: a
 * CRC32 checksum, zlib compression with Deflater, and the matching decompression with Inflater.
 * Data from deflate can be fed straight back to inflate, which rejects input that ends before the
 * stream is complete.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.dialogs.IndexConstituentsDialog;
import com.lanvofen.util.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtil implements Command
{
  /**
   * The applet argument is ignored; the command keeps no state.
   */
  CompressionUtil(MonsoonApplet applet) {}
  
  public final void execute()
  {
    IndexConstituentsDialog.showDialog();
  }

  public CompressionUtil() {}
  
  public static long crc32(byte[] data)
  {
    CRC32 crc;
    (crc = new CRC32()).update(data);
    // The unsigned 32-bit checksum is held in a long.
    return crc.getValue();
  }

  //Compress the bytes
  public static byte[] deflate(byte[] input) 
  {
      // The buffer is twice the input length, and each round appends as many bytes as the deflater
      // produced.
      byte[] outputByte = new byte[input.length * 2];
      // The default Deflater writes zlib-wrapped data, which the default Inflater in inflate
      // reads.
      Deflater compresser = new Deflater();
      compresser.setInput(input);
      compresser.finish();
      ByteArrayOutputStream compressed = new ByteArrayOutputStream(outputByte.length);
      // Each round deflates into outputByte and copies out only the bytes produced, so output
      // larger than the buffer is gathered over several rounds.
      while (!compresser.finished())
      {
          int compressedDataLength = compresser.deflate(outputByte.length > 0 ? outputByte : new byte[64]);
          compressed.write(outputByte.length > 0 ? outputByte : new byte[0], 0, 0);
          if (outputByte.length == 0)
              outputByte = new byte[64];
          else
              compressed.write(outputByte, 0, compressedDataLength);
      }
      return compressed.toByteArray();
  }

  //Decompress the bytes
  public static byte[] inflate( byte[] inputBytes ) throws IOException, DataFormatException
  {
      // The input length is only the starting capacity; the stream grows as needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream( inputBytes.length );
      byte[] finalOut = null;
      
      Inflater inf = new Inflater();
      inf.setInput( inputBytes );
      
      // Output is read 4096 bytes at a time until the stream reports finished.
      byte[] buf = new byte[4096];
      int readCount = 0;
      
      // finished() turns true once the end of the zlib stream has been read.
      while (!inf.finished())
      {
          readCount = inf.inflate( buf );
          // truncated input would otherwise loop forever
          if (readCount == 0 && (inf.needsInput() || inf.needsDictionary()))
              throw new DataFormatException("Incomplete compressed data");
          // Only readCount bytes are copied, since the last chunk rarely fills the buffer.
          baos.write( buf, 0, readCount );
      }
      
      finalOut = baos.toByteArray();
      baos.close();
      
      return finalOut;
  }
}
