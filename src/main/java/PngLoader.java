/*
 * Rebuilds standard PNG files in memory from a compact stream, then decodes them with
 * Image.createImage. The stream holds a shared palette, then for each image a bit depth,
 * transparency entries, width, height and compressed pixel data. Each image is wrapped in a
 * signature and IHDR, PLTE, optional tRNS, IDAT and IEND chunks. writeChunk and writeInt fill the
 * shared buffer at bufferPos while one image is built. The CRC table is built on the first load
 * and kept for later calls. Any exception is printed and the array is returned as filled so far.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngLoader {
	private int[] crcTable;
	private byte[] buffer;
	private int bufferPos;
	
	public void clearBuffer() {buffer = null;}
	
	/**
	 * This is the PNG-style CRC-32. It starts with all bits set, processes one byte per table
	 * lookup, and inverts the result at the end.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int result = -1;
		while(length-- > 0) {
			result = crcTable[(result ^ data[offset++] & 0xFF) & 0xFF] ^ result >>> 8;
		}
		return ~result;
	}
	private void writeChunk(int type, byte[] data, int length) {
		// length
		writeInt(buffer, bufferPos, length);
		bufferPos += 4;
		
		// type
		int crcStart = bufferPos;
		writeInt(buffer, bufferPos, type);
		bufferPos += 4;
		
		// data
		if(data != null) {
			System.arraycopy(data, 0, buffer, bufferPos, length);
			bufferPos += length;
		}
		
		// CRC
		int crc = this.crc32(buffer, crcStart, length + 4);
		writeInt(buffer, bufferPos, crc);
		bufferPos += 4;
	}
	
	/**
	 * The value is stored big-endian, so 0x49484452 becomes the bytes 49 48 44 52.
	 */
	private void writeInt(byte[] array, int offset, int value)
	{
		array[offset + 3] = (byte) (value & 0xFF);
		value = value >>> 8;
		array[offset + 2] = (byte) (value & 0xFF);
		value = value >>> 8;
		array[offset + 1] = (byte) (value & 0xFF);
		value = value >>> 8;
		array[offset] = (byte) (value & 0xFF);
	}
	
	public Image[] load(InputStream is, byte[] palette) { return this.loadImage(is, palette, -1);}
	
	public Image[] loadImage(InputStream is, byte[] palette, int imageIndex) {
		DataInputStream dis = null;
		Image[] images = null;
		try {
			if (crcTable == null) {
				crcTable = new int[256];
				for (int i = 0; i < 256; i++) {
					int n = i;
					for (int k = 7; k >= 0; k--) {
						if ((n & 1) == 1) {
							n = 0xEDB88320 ^ (n >>> 1);
						} else {
							n = n >>> 1;
						}
					}
					crcTable[i] = n;
				}
			}
			dis = new DataInputStream(is);
			// The stream's palette is always read so the stream stays positioned correctly, even
			// when a caller-supplied palette replaces it.
			short paletteNum = dis.readShort();
			byte[] externalPalette = new byte[paletteNum];
			for (int i = 0; i < paletteNum; i++) {
				externalPalette[i] = dis.readByte();
			}
			if(palette != null) {
				paletteNum = (short) palette.length;
				externalPalette = palette;
			}
			
			int imageCount = dis.readByte() & 0xFF;
			// An index of -1 builds every image. Otherwise every image up to the requested one
			// must still be read to skip its bytes, and only the match is decoded.
			if (imageIndex == -1) {
				images = new Image[imageCount];
			} else {
				images = new Image[1];
			}
			int chunkLen;
			for (int imageNum = 0; imageNum < imageCount; imageNum++) {
				byte imageBitDepth = dis.readByte();
				int trnsLength = dis.readByte() & 255;
				byte[] trns = new byte[trnsLength];
				for (int i = 0; i < trnsLength; i++) {
					trns[i] = dis.readByte();
				}
				int imageWidth = dis.readShort() & 65535;
				int imageHeight = dis.readShort() & 65535;
				int compressedImageDataLen = dis.readShort() & 65535;
				// The signature takes 8 bytes and IHDR takes 8 + 13 + 4. For example, a 48-byte
				// palette, no tRNS and 100 bytes of data give 33 + 60 + 112 + 12 = 217.
				chunkLen = 8 + 8 + 13 + 4;
				chunkLen += 8 + paletteNum + 4;
				if (trns.length > 0) {
					chunkLen += 8 + trnsLength + 4;
				}
				chunkLen += 8 + compressedImageDataLen + 4;
				chunkLen += 12;
				buffer = new byte[chunkLen];
				bufferPos = 0;
				
				// PNG Header
				writeInt(buffer, bufferPos, 0x89504E47);
				bufferPos += 4;
				writeInt(buffer, bufferPos, 0x0D0A1A0A);
				bufferPos += 4;
				
				// IHDR Chunk
				byte[] ihdr = new byte[13];
				writeInt(ihdr, 0, imageWidth);
				writeInt(ihdr, 4, imageHeight);
				ihdr[8] = imageBitDepth;
				// Color type 3 means indexed color. Compression, filter and interlace bytes stay
				// zero.
				ihdr[9] = 3;
				this.writeChunk(0x49484452, ihdr, ihdr.length);
				
				// PLTE
				this.writeChunk(0x504C5445, externalPalette, Math.min(externalPalette.length, (1 << imageBitDepth) * 3));
				
				// tRNS chunk
				if (trns.length > 0) {
					this.writeChunk(0x74524E53, trns, trns.length);
				}
				
				// IDAT
				byte[] imageData = new byte[compressedImageDataLen];
				for(int b = 0; b < compressedImageDataLen; b++)
				{
					imageData[b] = dis.readByte();
				}
				this.writeChunk(0x49444154, imageData, imageData.length);
				
				// IEND
				this.writeChunk(0x49454E44, null, 0);
				
				// create image
				if (imageIndex == -1) {
					images[imageNum] = Image.createImage(buffer, 0, buffer.length);
				} else {
					if (imageIndex == imageNum) {
						images[0] = Image.createImage(buffer, 0, buffer.length);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
			// Dropping the buffer lets the last image's bytes be freed.
			this.buffer = null;
		}
		return images;
	}
}
