import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuItem extends Canvas implements Runnable {
   // Text layout state
   private static int savedTextPalette;
   private static int textWidth;
   private static int textHeight;
   private int fontHeight;
   private int lineGap;
   private int spaceWidth;
   private int ascent;
   private boolean underlineOn;
   private boolean italicOn;
   private short[][] charMap;
   private short bucketCount;
   private int scale;
   private static short[] textBuffer;
   private static int textStart;
   private static int textEnd;
   private static int textLimit;
   private static int drawMode;
   static int[] pixelBuffer;
   private static int[] altPixelBuffer;

   // Sprite frame data
   private int moduleCount;
   private byte[] moduleWidths;
   private byte[] moduleHeights;
   private short[] shapeData;
   private short[] shapeIndex;
   private byte[] framePieceCounts;
   private short[] frameFirstPiece;
   private byte[] frameRects;
   private short[] frameRectsShort;
   private short[] frameRectStart;
   private byte[] pieceModules;
   private short[] pieceModulesShort;
   private byte[] pieceFlags;
   private byte[] pieceDX;
   private byte[] pieceDY;
   private byte[] piecePalettes;
   private byte[] animFrameCounts;
   private short[] animFirstFrame;
   private byte[] animFrameIds;
   private byte[] animFrameDurations;
   private byte[] animFrameOffsetX;
   private byte[] animFrameOffsetY;
   private byte[] animFrameFlags;

   // Cache and index tables
   private short[][] moduleMaps;
   private int moduleMapIndex;
   private byte[] pixelData;
   private int[] pixelOffsets;
   private int flags;
   private int[][] palettes;
   public int paletteCount;
   private int paletteSize;
   private int activePalette;
   private boolean hasAlpha;
   private boolean hasTransparency;
   private int renderFlags;
   private short pixelEncoding;
   private int paletteMask;
   private int paletteShift;

   // Rendering state
   public static int[] sharedBuffer;
   static int clipWidth;
   static int clipHeight;
   static int clipW;
   static int clipH;
   static int targetAlphaMode;
   public static int clipX;
   public static int clipY;
   public static int clipRegionW;
   public static int clipRegionH;
   private int[][][] modulePixelCache;
   private Image[][] moduleImageCache;
   private int[][][] frameRawCache;
   private Image[][][] frameImageCache;

   // Miscellaneous
   private static boolean renderedFrameAlpha;
   private static int[] rotationMap1;
   private static int[] rotationMap2;
   private static int[] rotationMap3;
   private static int[] rotationMap4;
   private byte[] moduleKinds;
   private byte[] moduleExtraBytes;
   private int[] moduleColors;
   private static int minX;
   private static int minY;
   private static int maxX;
   private static int maxY;
   private static int[] boundsTemp;
   private static boolean gcFlag;
   private static int lastGlyphWidth;

   private static String[] strings;
   private static byte[] resourceBytes;
   private int stringIndex = 0;
   private int frameDelay;
   private long totalFrames;
   private static long elapsedTicks;
   private static MIDlet midlet;
   private Image logoImage;

   // RC4 / SHA-1 state
   private byte keyVal = 2;
   private final byte[] rc4State = new byte[256];
   private int rc4I;
   private int rc4J;
   private int shaH0;
   private int shaH1;
   private int shaH2;
   private int shaH3;
   private int shaH4;
   private long byteCount;
   private int bufferOffset;
   private byte[] block;
   private int[] wArray;
   private static int started;
   private static int checksumA = -1269538541;
   private static long checksumB = -1239697730;

   static {
      strings = new String[20];
      resourceBytes = new byte[471];
      started = 0;
      byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
      byte[] ihdrTag = {73, 72, 68, 82};
      byte[] plteTag = {80, 76, 84, 69};
      byte[] trnsTag = {116, 82, 78, 83};
      byte[] idatTag = {73, 68, 65, 84};
      byte[] iendTag = {73, 69, 78, 68};
      byte[] rgbaHeader = {8, 6, 0, 0, 0};
      byte[] indexedHeader = {8, 3, 0, 0, 0};
      byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      byte[] zlibHeader = {120, -100, 1};
      textStart = -1;
      textEnd = -1;
      textLimit = -1;
      drawMode = 0;
      clipWidth = 240;
      clipHeight = 320;
      rotationMap1 = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
      rotationMap2 = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
      rotationMap3 = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
      rotationMap4 = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
      boundsTemp = new int[4];
      gcFlag = true;

      try {
         InputStream stream;
         (stream = "".getClass().getResourceAsStream("/_bb")).read(resourceBytes);
         stream.close();
      } catch (Exception e) {
      }
   }

   final void clearTables() {
      this.moduleWidths = null;
      this.moduleHeights = null;
      this.pieceModulesShort = null;
      this.pieceModules = null;
      this.framePieceCounts = null;
      this.animFrameIds = null;
      this.animFrameCounts = null;
      this.frameFirstPiece = null;
      this.frameRects = null;
      this.frameRectsShort = null;
      this.frameRectStart = null;
      this.animFirstFrame = null;

      if (this.moduleMaps != null) {
         for (int i = 0; i < this.moduleMaps.length; ++i) {
            this.moduleMaps[i] = null;
         }

         this.moduleMaps = null;
      }

      if (this.palettes != null) {
         for (int i = 0; i < this.palettes.length; ++i) {
            this.palettes[i] = null;
         }

         this.palettes = null;
      }

      if ((this.renderFlags & 1) != 0) {
         if (this.modulePixelCache != null) {
            for (int i = 0; i < this.modulePixelCache.length; ++i) {
               if (this.modulePixelCache[i] != null) {
                  for (int j = 0; j < this.modulePixelCache[i].length; ++j) {
                     this.modulePixelCache[i][j] = null;
                  }

                  this.modulePixelCache[i] = null;
               }
            }

            this.modulePixelCache = null;
         }
      } else if (this.moduleImageCache != null) {
         for (int i = 0; i < this.moduleImageCache.length; ++i) {
            this.moduleImageCache[i] = null;
         }

         this.moduleImageCache = null;
      }
   }

   public final void loadFrames(byte[] data, int reserved) {
      if (data == null) {
         return;
      }

      try {
         if (gcFlag) {
            System.gc();
         }

         this.flags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
         int pos = 8;
         this.moduleCount = (short) ((data[6] & 255) + ((data[7] & 255) << 8));

         // modules
         if (this.moduleCount > 0) {
            this.moduleWidths = new byte[this.moduleCount];
            this.moduleHeights = new byte[this.moduleCount];
            int shapeCount = 0;
            int shapeDataSize = 0;
            short[][] shapeParams = null;
            if ((this.flags & 4) != 0) {
               this.moduleExtraBytes = new byte[this.moduleCount];
            }

            boolean hasColor = false;
            boolean hasSize = false;

            for (int module = 0; module < this.moduleCount; ++module) {
               boolean hasArc = false;
               boolean hasTriangle = false;
               boolean hasGradient = false;
               if ((data[pos] & 255) == 0) {
                  ++pos;
                  hasColor = false;
                  hasSize = true;
                  if ((this.flags & 4) != 0) {
                     this.moduleExtraBytes[module] = data[pos++];
                  }
               } else if ((data[pos] & 255) == 255) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 1;
                  hasColor = true;
                  hasSize = true;
               } else if ((data[pos] & 255) == 254) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 2;
                  hasColor = true;
                  hasSize = true;
               } else if ((data[pos] & 255) == 253) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 5;
                  hasColor = false;
                  hasSize = true;
               } else if ((data[pos] & 255) == 252) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 3;
                  hasColor = true;
                  hasSize = true;
                  hasArc = true;
               } else if ((data[pos] & 255) == 251) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 4;
                  hasColor = true;
                  hasSize = true;
                  hasArc = true;
               } else if ((data[pos] & 255) == 250) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 6;
                  hasColor = true;
                  hasSize = false;
                  hasTriangle = true;
               } else if ((data[pos] & 255) == 249) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 7;
                  hasColor = true;
                  hasSize = false;
                  hasTriangle = true;
               } else if ((data[pos] & 255) == 248) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 8;
                  hasColor = true;
                  hasSize = true;
                  hasTriangle = false;
               } else if ((data[pos] & 255) == 247) {
                  ++pos;
                  this.ensureShapeArrays(this.moduleCount);
                  this.moduleKinds[module] = 9;
                  hasColor = true;
                  hasGradient = true;
                  hasSize = true;
                  hasTriangle = false;
               }

               if (hasColor) {
                  this.moduleColors[module] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
               }

               if (hasGradient) {
                  if (shapeParams == null) {
                     shapeParams = new short[this.moduleCount][];
                  }

                  short[] params = new short[3];
                  int endColor = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                  params[0] = (short) endColor;
                  params[1] = (short) (endColor >> 16);
                  params[2] = data[pos++];
                  shapeParams[module] = params;
                  ++shapeCount;
                  shapeDataSize += 3;
               }

               if (hasSize) {
                  this.moduleWidths[module] = data[pos++];
                  this.moduleHeights[module] = data[pos++];
               }

               if (hasArc) {
                  if (shapeParams == null) {
                     shapeParams = new short[this.moduleCount][];
                  }

                  short[] params = new short[2];
                  params[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  params[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  shapeParams[module] = params;
                  ++shapeCount;
                  shapeDataSize += 2;
               }

               if (hasTriangle) {
                  if (shapeParams == null) {
                     shapeParams = new short[this.moduleCount][];
                  }

                  short[] params = new short[4];
                  params[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  params[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  params[2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  params[3] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  shapeParams[module] = params;
                  ++shapeCount;
                  shapeDataSize += 4;
               }
            }

            // pack the shape parameters into one array with an index of (module, offset) pairs
            if (shapeCount > 0) {
               this.shapeData = new short[shapeDataSize];
               this.shapeIndex = new short[shapeCount << 1];
               int packed = 0;
               short dataPos = 0;

               for (short module = 0; module < this.moduleCount; ++module) {
                  int paramCount;
                  if (this.moduleKinds[module] != 3 && this.moduleKinds[module] != 4) {
                     if (this.moduleKinds[module] != 6 && this.moduleKinds[module] != 7) {
                        if (this.moduleKinds[module] == 9) {
                           paramCount = 3;
                        } else {
                           paramCount = -1;
                        }
                     } else {
                        paramCount = 4;
                     }
                  } else {
                     paramCount = 2;
                  }

                  if (paramCount > 0) {
                     this.shapeIndex[packed << 1] = module;
                     this.shapeIndex[(packed << 1) + 1] = dataPos;

                     for (int p = 0; p < paramCount; ++p) {
                        this.shapeData[dataPos] = shapeParams[module][p];
                        ++dataPos;
                     }

                     shapeParams[module] = null;
                     ++packed;
                  }
               }
            }
         }

         // frame pieces
         short pieceTotal = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (pieceTotal > 0) {
            if ((this.flags & 1048576) != 0) {
               this.pieceModulesShort = new short[pieceTotal];
            } else {
               this.pieceModules = new byte[pieceTotal];
            }

            this.pieceDX = new byte[pieceTotal];
            this.pieceDY = new byte[pieceTotal];
            this.pieceFlags = new byte[pieceTotal];
            if ((this.flags & 16384) != 0) {
               this.piecePalettes = new byte[pieceTotal];
            }

            for (int i = 0; i < pieceTotal; ++i) {
               if ((this.flags & 1048576) != 0) {
                  this.pieceModulesShort[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               } else {
                  this.pieceModules[i] = data[pos++];
               }

               this.pieceDX[i] = data[pos++];
               this.pieceDY[i] = data[pos++];
               if ((this.flags & 16384) != 0) {
                  this.piecePalettes[i] = data[pos++];
               }

               this.pieceFlags[i] = data[pos++];
            }
         }

         // frame rectangles
         if ((this.flags & 32768) != 0) {
            short rectCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((this.flags & 1024) == 0) {
               this.frameRects = new byte[rectCount << 2];
               System.arraycopy(data, pos, this.frameRects, 0, rectCount << 2);
               pos += rectCount << 2;
            } else {
               this.frameRectsShort = new short[rectCount << 2];
               short[] offsets = this.frameRectsShort;
               int total = rectCount << 2;

               for (int i = 0; i < total; ++i) {
                  offsets[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }
            }
         }

         // frames
         short frameTotal = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (frameTotal > 0) {
            this.framePieceCounts = new byte[frameTotal];
            this.frameFirstPiece = new short[frameTotal];
            if ((this.flags & 32768) != 0) {
               this.frameRectStart = new short[frameTotal + 1];
            }

            short rectSum = 0;

            for (int i = 0; i < frameTotal; ++i) {
               this.framePieceCounts[i] = data[pos++];
               this.frameFirstPiece[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if ((this.flags & 32768) != 0) {
                  this.frameRectStart[i] = rectSum;
                  rectSum += data[pos++];
               }
            }

            if ((this.flags & 32768) != 0) {
               this.frameRectStart[this.frameRectStart.length - 1] = rectSum;
            }

            if ((this.flags & 4096) == 0) {
               if ((this.flags & 1024) == 0) {
                  pos += frameTotal << 2;
               } else {
                  pos += frameTotal << 3;
               }
            }
         }

         // animation frames
         short animFrameTotal = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (animFrameTotal > 0) {
            this.animFrameIds = new byte[animFrameTotal];
            this.animFrameDurations = new byte[animFrameTotal];
            this.animFrameOffsetX = new byte[animFrameTotal];
            this.animFrameOffsetY = new byte[animFrameTotal];
            this.animFrameFlags = new byte[animFrameTotal];

            for (int i = 0; i < animFrameTotal; ++i) {
               this.animFrameIds[i] = data[pos++];
               this.animFrameDurations[i] = data[pos++];
               this.animFrameOffsetX[i] = data[pos++];
               this.animFrameOffsetY[i] = data[pos++];
               this.animFrameFlags[i] = data[pos++];
            }
         }

         // animations
         short animTotal = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (animTotal > 0) {
            this.animFrameCounts = new byte[animTotal];
            this.animFirstFrame = new short[animTotal];

            for (int i = 0; i < animTotal; ++i) {
               this.animFrameCounts[i] = data[pos++];
               this.animFirstFrame[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
         }

         if (this.moduleCount <= 0) {
            if (gcFlag) {
               System.gc();
            }

            return;
         }

         // palettes and pixel data
         if ((this.flags & 16777216) != 0) {
            if ((this.flags & 16777216) != 0 && pos < data.length) {
               short pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               this.paletteCount = data[pos++] & 255;
               this.paletteSize = data[pos++] & 255;
               if (this.paletteSize == 0) {
                  this.paletteSize = 256;
               }

               if (this.palettes == null) {
                  this.palettes = new int[42][];
               }

               for (int pal = 0; pal < this.paletteCount; ++pal) {
                  this.palettes[pal] = new int[this.paletteSize];
                  if (pixelFormat == -30584) {
                     for (int c = 0; c < this.paletteSize; ++c) {
                        int argb;
                        if (((argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                              + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & ~0xffffff)
                              != -16777216) {
                           this.hasAlpha = true;
                           if ((argb & ~0xffffff) != 0) {
                              this.hasTransparency = true;
                           }
                        }

                        this.palettes[pal][c] = argb;
                     }
                  } else if (pixelFormat == 21781) {
                     for (int c = 0; c < this.paletteSize; ++c) {
                        short rgb = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        int alpha = -16777216;
                        if ((rgb & 0x8000) != 32768) {
                           alpha = 0;
                           this.hasAlpha = true;
                        }

                        int color;
                        if ((color = alpha | (rgb & 0x7c00) << 9 | (rgb & 0x3e0) << 6 | (rgb & 0x1f) << 3) == 16253176) {
                           color = 16711935;
                        }

                        this.palettes[pal][c] = color;
                     }
                  } else if (pixelFormat == -30712) {
                     this.hasTransparency = false;

                     for (int c = 0; c < this.paletteSize; ++c) {
                        int rgb;
                        if ((rgb = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16)) == 16711935) {
                           this.hasAlpha = true;
                        } else {
                           rgb |= 0xff000000;
                        }

                        this.palettes[pal][c] = rgb;
                     }
                  }
               }

               this.pixelEncoding = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if (this.pixelEncoding == 25840 || this.pixelEncoding == -22976) {
                  int bits = this.paletteSize - 1;
                  this.paletteMask = 1;
                  this.paletteShift = 0;

                  while (bits != 0) {
                     bits >>= 1;
                     this.paletteMask <<= 1;
                     ++this.paletteShift;
                  }

                  --this.paletteMask;
               }

               if (this.moduleCount > 0) {
                  this.pixelOffsets = new int[this.moduleCount];
                  int total = 0;
                  int dataStart = pos;

                  for (int module = 0; module < this.moduleCount; ++module) {
                     int size;
                     if ((this.flags & 128) != 0) {
                        size = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16)
                              + ((data[pos++] & 255) << 24);
                     } else {
                        size = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }

                     this.pixelOffsets[module] = total;
                     total += size;
                     pos += size;
                  }

                  int readPos = dataStart;
                  this.pixelData = new byte[total];

                  for (int module = 0; module < this.moduleCount; ++module) {
                     int size;
                     if ((this.flags & 128) != 0) {
                        size = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16)
                              + ((data[readPos++] & 255) << 24);
                     } else {
                        size = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                     }

                     System.arraycopy(data, readPos, this.pixelData, this.pixelOffsets[module], size);
                     readPos += size;
                  }
               }
            }
         }

         this.moduleMaps = new short[16][];
         this.moduleMapIndex = -1;
         if (gcFlag) {
            System.gc();
         }
      } catch (Exception e) {
      }
   }

   private void ensureShapeArrays(int count) {
      if (this.moduleKinds == null) {
         this.moduleKinds = new byte[count];

         for (int i = 0; i < count; ++i) {
            this.moduleKinds[i] = 0;
         }
      }

      if (this.moduleColors == null) {
         this.moduleColors = new int[count];
      }
   }

   final void clearCaches() {
      this.palettes = null;
      this.pixelData = null;
      this.pixelOffsets = null;
      if (gcFlag) {
         System.gc();
      }
   }

   final void resetFrame() {
      this.moduleMapIndex = -1;
   }

   public final int getAnimFrameDuration(int anim, int frame) {
      return this.animFrameDurations[this.animFirstFrame[anim] + frame] & 255;
   }

   final int getAnimFrameTransform(int anim, int frame) {
      return this.animFrameFlags[this.animFirstFrame[anim] + frame] & 15;
   }

   public final int getAnimFrameCount(int anim) {
      return this.animFrameCounts[anim] & 255;
   }

   final int getFramePieceCount(int frame) {
      return this.framePieceCounts[frame] & 255;
   }

   final int getModuleKind(int module) {
      return this.moduleKinds != null ? this.moduleKinds[module] : 0;
   }

   public final int getModuleWidth(int module) {
      return this.moduleWidths[module] & 255;
   }

   public final int getModuleHeight(int module) {
      return this.moduleHeights[module] & 255;
   }

   final int getFrameWidth(int frame) {
      this.measureBounds(boundsTemp, frame, 0, 0, 0);
      return boundsTemp[2] - boundsTemp[0];
   }

   final int getFrameHeight(int frame) {
      this.measureBounds(boundsTemp, frame, 0, 0, 0);
      return boundsTemp[3] - boundsTemp[1];
   }

   final int getFrameLeft(int frame) {
      this.measureBounds(boundsTemp, frame, 0, 0, 0);
      return boundsTemp[0];
   }

   final int getFrameTop(int frame) {
      this.measureBounds(boundsTemp, frame, 0, 0, 0);
      return boundsTemp[1];
   }

   final int getPieceModule(int frame, int index) {
      int piece = this.frameFirstPiece[frame] + index;
      return (this.flags & 1048576) != 0 ? this.pieceModulesShort[piece] : this.pieceModules[piece] & 255;
   }

   final int getPieceDX(int frame, int index) {
      int piece = this.frameFirstPiece[frame] + index;
      return this.pieceDX[piece];
   }

   final int getPieceDY(int frame, int index) {
      int piece = this.frameFirstPiece[frame] + index;
      return this.pieceDY[piece];
   }

   final int getAnimFrameId(int anim, int frame) {
      int index = this.animFirstFrame[anim] + frame;
      return this.animFrameIds[index] & 255;
   }

   public final void measureBounds(int[] out, int frame, int x, int y, int transform) {
      minX = Integer.MAX_VALUE;
      minY = Integer.MAX_VALUE;
      maxX = Integer.MIN_VALUE;
      maxY = Integer.MIN_VALUE;
      drawMode = 1;
      this.drawFrame(null, frame, x, y, transform);
      drawMode = 0;
      out[0] = minX;
      out[1] = minY;
      out[2] = maxX;
      out[3] = maxY;
   }

   final Image getModuleImage(int module, int palette) {
      return this.moduleImageCache != null && palette >= 0 && palette < this.moduleImageCache.length && this.moduleImageCache[palette] != null && module >= 0 && module < this.moduleImageCache[palette].length ? this.moduleImageCache[palette][module] : null;
   }

   final int getFrameCount() {
      return this.framePieceCounts == null ? 0 : this.framePieceCounts.length;
   }

   final int getFrameRectCount(int frame) {
      return this.frameRectStart != null ? this.frameRectStart[frame + 1] - this.frameRectStart[frame] : 0;
   }

   final void getFrameRect(int frame, int reserved, int[] out, int transform) {
      if (this.frameRectStart != null && out != null) {
         short first = this.frameRectStart[frame];
         int count = this.frameRectStart[frame + 1] - first;
         if (count > 0) {
            int offset = first << 2;
            if (this.frameRects != null) {
               out[0] = this.frameRects[offset];
               out[1] = this.frameRects[offset + 1];
               out[2] = this.frameRects[offset + 2] & 255;
               out[3] = this.frameRects[offset + 3] & 255;
            }

            if ((transform & 1) != 0) {
               out[0] = -out[0] - out[2];
            }

            if ((transform & 2) != 0) {
               out[1] = -out[1] - out[3];
            }
         } else {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
         }
      }
   }

   public static int[] getBuffer(int[] current) {
      if (current != null && current == pixelBuffer) {
         if (current != null && current == altPixelBuffer) {
            return null;
         } else {
            if (altPixelBuffer == null) {
               altPixelBuffer = new int[3127];
            }

            return altPixelBuffer;
         }
      } else {
         if (pixelBuffer == null) {
            pixelBuffer = new int[3127];
         }

         return pixelBuffer;
      }
   }

   public final int getPaletteCount() {
      return this.paletteCount;
   }

   final void usePixelArrays(boolean enabled) {
      if (enabled) {
         this.renderFlags |= 1;
      } else {
         this.renderFlags &= -2;
      }
   }

   final void setFixedPalette(boolean enabled) {
      if (enabled) {
         this.renderFlags |= 16;
      } else {
         this.renderFlags &= -17;
      }
   }

   private static void setDrawTarget(int[] buffer, int width, int height, int mode) {
      if (buffer == null) {
         width = GameUtil.getScreenWidth();
         height = GameUtil.getScreenHeight();
      }

      sharedBuffer = buffer;
      clipWidth = width;
      clipHeight = height;
      targetAlphaMode = 2;
      clipW = width;
      clipH = height;
      GameUtil.setClip(0, 0, width, height);
   }

   public final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int reserved1, int reserved2, int reserved3) {
      int index = this.animFirstFrame[anim] + frame;
      int frameId = this.animFrameIds[index] & 255;
      int offsetX = this.animFrameOffsetX[index];
      int offsetY = this.animFrameOffsetY[index];
      int frameTransform = this.animFrameFlags[index] & 15;
      if (GameUtil.hasFlag(13)) {
         int scaleX = GameUtil.getScaleX();
         int scaleY = GameUtil.getScaleY();
         offsetX = scaleX * offsetX / 100;
         offsetY = scaleY * offsetY / 100;
      }

      this.drawFrameOnCanvas(g, frameId, x + offsetX, y + offsetY, frameTransform, 0, 0);
   }

   public final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      this.drawFrameOnCanvas(g, frame, x, y, transform, 0, 0);
   }

   private void drawFrameOnCanvas(Graphics g, int frame, int x, int y, int transform, int param1, int param2) {
      this.drawFrameInternal(g, frame, x, y, transform, param1, param2);
   }

   final void drawFrameInternal(Graphics g, int frame, int x, int y, int transform, int param1, int param2) {
      int pieceCount = -1;
      if (drawMode == 0) {
         int cacheIndex = this.moduleMapIndex + 1;
         if (this.frameImageCache != null && this.frameImageCache[this.activePalette] != null && this.frameImageCache[this.activePalette][cacheIndex][frame] != null
               || this.frameRawCache != null && this.frameRawCache[this.activePalette] != null && this.frameRawCache[this.activePalette][frame] != null) {
            // draw the whole frame from the prerendered cache
            boolean drawn = false;
            int width = this.getFrameWidth(frame);
            int height = this.getFrameHeight(frame);
            int left = this.getFrameLeft(frame);
            int top = this.getFrameTop(frame);
            if ((transform & 4) != 0) {
               int swap = left;
               left = top;
               top = swap;
            }

            if ((transform & 1) != 0) {
               left = -left - width;
            }

            if ((transform & 2) != 0) {
               top = -top - height;
            }

            if ((transform & 4) != 0) {
               int swap = left;
               left = -top - height;
               top = swap;
            }

            int drawX = x + left;
            int drawY = y + top;
            if (GameUtil.hasFlag(13)) {
               int scaleX = GameUtil.getScaleX();
               int scaleY = GameUtil.getScaleY();
               left -= scaleX * left / 100;
               top -= scaleY * top / 100;
               drawX -= left;
               drawY -= top;
            }

            if (GameUtil.hasFlag(15)) {
               drawX -= left;
               drawY -= top;
            }

            boolean handled;
            culling: {
               if (GameUtil.hasGraphics(g)) {
                  int clipLeft = GameUtil.getClipX(g);
                  int clipTop = GameUtil.getClipY(g);
                  int clipWidthValue = GameUtil.getClipWidth(g);
                  int clipHeightValue = GameUtil.getClipHeight(g);
                  if (GameUtil.hasFlag(13)) {
                     int scaleX = GameUtil.getScaleX();
                     int scaleY = GameUtil.getScaleY();
                     int scaledWidth = width * scaleX / 100;
                     int scaledHeight = height * scaleY / 100;
                     if (drawX + scaledWidth < clipLeft || drawY + scaledHeight < clipTop || drawX >= clipLeft + clipWidthValue || drawY >= clipTop + clipHeightValue) {
                        handled = true;
                        break culling;
                     }
                  } else if (!GameUtil.hasFlag(15) && (drawX + width < clipLeft || drawY + height < clipTop || drawX >= clipLeft + clipWidthValue || drawY >= clipTop + clipHeightValue)) {
                     handled = true;
                     break culling;
                  }
               }

               if ((this.renderFlags & 1) != 0) {
                  int[] pixels;
                  if ((pixels = this.getFrameArrayFor(frame, this.activePalette)) != null) {
                     if (!GameUtil.effectsEnabled || GameUtil.getEffectMode() == 0 || !this.drawWithEffect(g, pixels, null, drawX, drawY, width, height, transform)) {
                        GameUtil.drawPixels(g, pixels, 0, width, drawX, drawY, width, height, true, true, transform);
                     }

                     drawn = true;
                  } else {
                     Image image;
                     if ((image = this.getFrameImage(frame, this.activePalette)) != null) {
                        if (!GameUtil.effectsEnabled || GameUtil.getEffectMode() == 0 || !this.drawWithEffect(g, null, image, drawX, drawY, width, height, transform)) {
                           if (transform != 0) {
                              g.drawRegion(image, 0, 0, width, height, rotationMap1[transform & 7], drawX, drawY, 0);
                              drawn = true;
                           } else {
                              g.drawImage(image, drawX, drawY, 0);
                              drawn = true;
                           }
                        } else {
                           drawn = true;
                        }
                     }
                  }
               } else {
                  Image image;
                  if ((image = this.getFrameImage(frame, this.activePalette)) != null) {
                     if (!GameUtil.effectsEnabled || GameUtil.getEffectMode() == 0 || !this.drawWithEffect(g, null, image, drawX, drawY, width, height, transform)) {
                        if (transform == 0) {
                           g.drawImage(image, drawX, drawY, 0);
                        } else {
                           g.drawRegion(image, 0, 0, width, height, rotationMap1[transform & 7], drawX, drawY, 0);
                        }
                     }

                     drawn = true;
                  } else {
                     int[] pixels;
                     if ((pixels = this.getFrameArrayFor(frame, this.activePalette)) != null) {
                        if (!GameUtil.effectsEnabled || GameUtil.getEffectMode() == 0 || !this.drawWithEffect(g, pixels, null, drawX, drawY, width, height, transform)) {
                           GameUtil.drawPixels(g, pixels, 0, width, drawX, drawY, width, height, true, true, transform);
                        }

                        drawn = true;
                     }
                  }
               }

               handled = drawn;
            }

            if (!handled) {
               pieceCount = this.getFramePieceCount(frame);
            }
         } else {
            pieceCount = this.getFramePieceCount(frame);
         }
      } else {
         pieceCount = this.getFramePieceCount(frame);
      }

      if (pieceCount > 0) {
         for (int index = 0; index < pieceCount; ++index) {
            int piece = this.frameFirstPiece[frame] + index;
            int pieceFlagsValue = this.pieceFlags[piece] & 255;
            int module;
            if ((this.flags & 1048576) != 0) {
               module = this.pieceModulesShort[piece];
            } else {
               module = this.pieceModules[piece] & 255;
            }

            if ((this.flags & 16384) != 0 && (this.renderFlags & 16) == 0) {
               this.activePalette = this.piecePalettes[piece] & 255;
            }

            int rawModule = module;
            if ((pieceFlagsValue & 16) == 0 && this.moduleMapIndex >= 0) {
               module = this.moduleMaps[this.moduleMapIndex][module];
            }

            int moduleWidth = 0;
            int moduleHeight = 0;
            if ((pieceFlagsValue & 16) == 0) {
               moduleWidth = this.getModuleWidth(module);
               moduleHeight = this.getModuleHeight(module);
            }

            int offsetX = this.pieceDX[piece];
            int offsetY = this.pieceDY[piece];
            if ((pieceFlagsValue & 4) != 0) {
               int swap = moduleWidth;
               moduleWidth = moduleHeight;
               moduleHeight = swap;
            }

            if ((transform & 1) != 0) {
               pieceFlagsValue = rotationMap2[pieceFlagsValue & 7] | pieceFlagsValue & ~7;
               offsetX = -offsetX - moduleWidth;
            }

            if ((transform & 2) != 0) {
               pieceFlagsValue = rotationMap3[pieceFlagsValue & 7] | pieceFlagsValue & ~7;
               offsetY = -offsetY - moduleHeight;
            }

            if ((transform & 4) != 0) {
               pieceFlagsValue = rotationMap4[pieceFlagsValue & 7] | pieceFlagsValue & ~7;
               int swap = offsetX;
               offsetX = -offsetY - moduleHeight;
               offsetY = swap;
            }

            if (GameUtil.hasFlag(13) && drawMode != 1) {
               int scaleX = GameUtil.getScaleX();
               int scaleY = GameUtil.getScaleY();
               offsetX = scaleX * offsetX / 100;
               offsetY = scaleY * offsetY / 100;
            }

            int pieceX = x + offsetX;
            int pieceY = y + offsetY;
            if ((pieceFlagsValue & 16) != 0) {
               // the piece refers to another frame
               this.drawFrameOnCanvas(g, module, pieceX, pieceY, pieceFlagsValue & 15, param1, param2);
            } else {
               this.drawModule(g, rawModule, pieceX, pieceY, pieceFlagsValue & 15);
            }
         }
      }
   }

   private boolean drawWithEffect(Graphics g, int[] pixels, Image image, int x, int y, int width, int height, int transform) {
      int[] result;
      if (pixels != null && image == null) {
         result = GameUtil.applyEffect(g, pixels, x, y, width, height, transform, this.hasAlpha, this.hasTransparency);
      } else {
         if (image == null || pixels != null) {
            return false;
         }

         result = GameUtil.applyImageEffect(g, image, x, y, width, height, transform, this.hasAlpha, this.hasTransparency);
      }

      if (result != null) {
         GameUtil.drawPixels(g, result, 0, GameUtil.effectWidth, x, y, GameUtil.effectWidth, GameUtil.effectHeight, GameUtil.effectHasAlpha, true, 0);
      }

      return true;
   }

   // copies a transformed source block into the destination buffer; copyMode 0 = copy, 1 = skip
   // transparent, 3 = skip -1, otherwise alpha compositing
   static void fillRegion(int[] dest, int destWidth, int destHeight, int destAlphaMode, int x, int y, int[] src, int width, int height, int copyMode, int transform, int reserved) {
      if (width > 0 && height > 0) {
         if ((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
         }

         int left = x > 0 ? x : 0;
         int right = x + width < destWidth ? x + width : destWidth;
         int top = y > 0 ? y : 0;
         int bottom = y + height < destHeight ? y + height : destHeight;
         int clipLeft = left > clipX ? left : clipX;
         int clipRight = right < clipX + clipRegionW ? right : clipX + clipRegionW;
         int clipTop = top > clipY ? top : clipY;
         int clipBottom = bottom < clipY + clipRegionH ? bottom : clipY + clipRegionH;
         if (clipLeft <= clipRight && clipTop <= clipBottom) {
            int spanWidth = clipRight - clipLeft;
            int spanHeight = clipBottom - clipTop;
            int srcSkip = width - spanWidth;
            int destStep = 0;
            int destSkip = 0;
            int destPos = 0;
            int srcPos = 0;
            int orientation;
            if (((orientation = transform & 7) & 4) != 0) {
               int swap = spanWidth;
               spanWidth = spanHeight;
               spanHeight = swap;
               swap = width;
               width = height;
               height = swap;
               srcSkip = width - spanWidth;
            }

            if (orientation == 0) {
               destStep = 1;
               destSkip = destWidth - spanWidth;
               destPos = clipTop * destWidth + clipLeft - 1;
               srcPos = (clipTop - y) * width + (clipLeft - x) - 1;
            } else if (orientation == 1) {
               destStep = -1;
               destSkip = destWidth + spanWidth;
               destPos = clipTop * destWidth + clipRight;
               srcPos = (clipTop - y) * width + (width - (clipRight - x)) - 1;
            } else if (orientation == 2) {
               destStep = 1;
               destSkip = -(destWidth + spanWidth);
               destPos = (clipBottom - 1) * destWidth + clipLeft - 1;
               srcPos = (height - (clipBottom - y)) * width + (clipLeft - x) - 1;
            } else if (orientation == 3) {
               destStep = -1;
               destSkip = -(destWidth - spanWidth);
               destPos = (clipBottom - 1) * destWidth + clipRight;
               srcPos = (height - (clipBottom - y)) * width + (width - (clipRight - x)) - 1;
            } else if (orientation == 4) {
               destStep = destWidth;
               destSkip = -(destWidth * spanWidth) - 1;
               destPos = (clipTop - 1) * destWidth + clipRight - 1;
               srcPos = (height - (clipRight - x)) * width + (clipTop - y) - 1;
            } else if (orientation == 5) {
               destStep = -destWidth;
               destSkip = destWidth * spanWidth - 1;
               destPos = clipBottom * destWidth + clipRight - 1;
               srcPos = (height - (clipRight - x)) * width + (width - (clipBottom - y)) - 1;
            } else if (orientation == 6) {
               destStep = destWidth;
               destSkip = -(destWidth * spanWidth) + 1;
               destPos = (clipTop - 1) * destWidth + clipLeft;
               srcPos = (clipLeft - x) * width + (clipTop - y) - 1;
            } else if (orientation == 7) {
               destStep = -destWidth;
               destSkip = destWidth * spanWidth + 1;
               destPos = clipBottom * destWidth + clipLeft;
               srcPos = (clipLeft - x) * width + (width - (clipBottom - y)) - 1;
            }

            int rows = spanHeight;
            if (copyMode == 0) {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     destPos += destStep;
                     srcPos++;
                     dest[destPos] = src[srcPos];
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else if (copyMode == 1) {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     destPos += destStep;
                     srcPos++;
                     if ((src[srcPos] & ~0xffffff) != 0) {
                        dest[destPos] = src[srcPos];
                     }
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else if (destAlphaMode == 0) {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     destPos += destStep;
                     srcPos++;
                     int srcAlpha;
                     if ((srcAlpha = src[srcPos] >>> 24) == 255) {
                        dest[destPos] = src[srcPos];
                        continue;
                     }

                     if (srcAlpha != 0) {
                        int opaque = -16777216;
                        int destRB = dest[destPos] & 0xff00ff;
                        int blendRB = opaque | destRB + (((src[srcPos] & 0xff00ff) - destRB) * srcAlpha >> 8) & 0xff00ff;
                        int destG = dest[destPos] & 0xff00;
                        dest[destPos] = blendRB | destG + (((src[srcPos] & 0xff00) - destG) * srcAlpha >> 8) & 0xff00;
                     }
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else if (copyMode == 3) {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     destPos += destStep;
                     srcPos++;
                     if (src[srcPos] != -1) {
                        dest[destPos] = src[srcPos];
                     }
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            } else {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     destPos += destStep;
                     srcPos++;
                     int destAlpha = dest[destPos] >>> 24;
                     int srcAlpha = src[srcPos] >>> 24;
                     if (destAlpha != 0 && srcAlpha != 255) {
                        if (srcAlpha != 0) {
                           if (destAlpha == 255) {
                              int opaque = -16777216;
                              int destRB = dest[destPos] & 0xff00ff;
                              int blendRB = opaque | destRB + (((src[srcPos] & 0xff00ff) - destRB) * srcAlpha >> 8) & 0xff00ff;
                              int destG = dest[destPos] & 0xff00;
                              dest[destPos] = blendRB | destG + (((src[srcPos] & 0xff00) - destG) * srcAlpha >> 8) & 0xff00;
                              continue;
                           }

                           int outAlpha;
                           if ((outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8) == 0) {
                              dest[destPos] = 0;
                              continue;
                           }

                           int weight = (255 - srcAlpha) * destAlpha;
                           int destRed = dest[destPos] >> 16 & 0xff;
                           int red = ((src[srcPos] >> 16 & 0xff) * srcAlpha + (weight * destRed >> 8)) / outAlpha;
                           int destGreen = dest[destPos] >> 8 & 0xff;
                           int green = ((src[srcPos] >> 8 & 0xff) * srcAlpha + (weight * destGreen >> 8)) / outAlpha;
                           int destBlue = dest[destPos] & 0xff;
                           int blue = ((src[srcPos] & 0xff) * srcAlpha + (weight * destBlue >> 8)) / outAlpha;
                           if (red > 255) {
                              red = 255;
                           }

                           if (green > 255) {
                              green = 255;
                           }

                           if (blue > 255) {
                              blue = 255;
                           }

                           dest[destPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                        }

                        continue;
                     }

                     dest[destPos] = src[srcPos];
                  }

                  destPos += destSkip;
                  srcPos += srcSkip;
               }
            }
         }
      }
   }

   static void fillRect(int[] dest, int destWidth, int destHeight, int destAlphaMode, int x, int y, int width, int height, int color) {
      if (width > 0 && height > 0) {
         int left = x > 0 ? x : 0;
         int right = x + width < destWidth ? x + width : destWidth;
         int top = y > 0 ? y : 0;
         int bottom = y + height < destHeight ? y + height : destHeight;
         int clipLeft = left > clipX ? left : clipX;
         int clipRight = right < clipX + clipRegionW ? right : clipX + clipRegionW;
         int clipTop = top > clipY ? top : clipY;
         int clipBottom = bottom < clipY + clipRegionH ? bottom : clipY + clipRegionH;
         if (clipLeft <= clipRight && clipTop <= clipBottom) {
            int alpha;
            if ((alpha = color >>> 24) == 0) {
               return;
            }

            int spanWidth = clipRight - clipLeft;
            int spanHeight = clipBottom - clipTop;
            int rowSkip = destWidth - spanWidth;
            int pos = clipTop * destWidth + clipLeft - 1;
            int rows = spanHeight;
            if (alpha == 255) {
               while (--rows >= 0) {
                  int cols = spanWidth;
                  while (--cols >= 0) {
                     pos++;
                     dest[pos] = color;
                  }

                  pos += rowSkip;
               }
            } else {
               int colorRB = color & 0xff00ff;
               int colorG = color & 0xff00;
               if (destAlphaMode == 0) {
                  int inverse = 255 - alpha;
                  while (--rows >= 0) {
                     int cols = spanWidth;
                     while (--cols >= 0) {
                        pos++;
                        dest[pos] = 0xff000000 | colorRB + (((dest[pos] & 0xff00ff) - colorRB) * inverse >> 8) & 0xff00ff
                              | colorG + (((dest[pos] & 0xff00) - colorG) * inverse >> 8) & 0xff00;
                     }

                     pos += rowSkip;
                  }
               } else {
                  while (--rows >= 0) {
                     int cols = spanWidth;
                     while (--cols >= 0) {
                        pos++;
                        int destAlpha;
                        if ((destAlpha = dest[pos] >>> 24) == 0) {
                           dest[pos] = color;
                           continue;
                        }

                        if (destAlpha == 255) {
                           int inverse = 255 - alpha;
                           dest[pos] = 0xff000000 | colorRB + (((dest[pos] & 0xff00ff) - colorRB) * inverse >> 8) & 0xff00ff
                                 | colorG + (((dest[pos] & 0xff00) - colorG) * inverse >> 8) & 0xff00;
                           continue;
                        }

                        int outAlpha;
                        if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                           dest[pos] = 0;
                           continue;
                        }

                        int weight = (255 - alpha) * destAlpha;
                        int red = ((color >> 16 & 0xff) * alpha + (weight * (dest[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                        int green = ((color >> 8 & 0xff) * alpha + (weight * (dest[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                        int blue = ((color & 0xff) * alpha + (weight * (dest[pos] & 0xff) >> 8)) / outAlpha;
                        if (red > 255) {
                           red = 255;
                        }

                        if (green > 255) {
                           green = 255;
                        }

                        if (blue > 255) {
                           blue = 255;
                        }

                        dest[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                     }

                     pos += rowSkip;
                  }
               }
            }
         }
      }
   }

   static void drawRect(int[] dest, int destWidth, int destHeight, int destAlphaMode, int x, int y, int width, int height, int color) {
      drawLine(dest, destWidth, destHeight, destAlphaMode, x, y, x + width, y, color);
      drawLine(dest, destWidth, destHeight, destAlphaMode, x, y, x, y + height, color);
      drawLine(dest, destWidth, destHeight, destAlphaMode, x + width, y, x + width, y + height, color);
      drawLine(dest, destWidth, destHeight, destAlphaMode, x, y + height, x + width, y + height, color);
   }

   static void drawLine(int[] dest, int destWidth, int destHeight, int destAlphaMode, int x1, int y1, int x2, int y2, int color) {
      int alpha;
      if ((alpha = color >>> 24) == 0) {
         return;
      }

      int minXc = clipX > 0 ? clipX : 0;
      int maxXc = clipX + clipRegionW < destWidth ? clipX + clipRegionW : destWidth;
      int minYc = clipY > 0 ? clipY : 0;
      int maxYc = clipY + clipRegionH < destHeight ? clipY + clipRegionH : destHeight;
      maxXc--;
      maxYc--;
      if ((x1 > x2 ? x1 : x2) >= minXc && (x1 < x2 ? x1 : x2) <= maxXc && (y1 > y2 ? y1 : y2) >= minYc
            && (y1 < y2 ? y1 : y2) <= maxYc) {
         int dx = x2 - x1;
         int dy = y2 - y1;
         boolean steep = false;
         if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
            // walk along y: swap the axes
            steep = true;
            int swap = x1;
            x1 = y1;
            y1 = swap;
            swap = x2;
            x2 = y2;
            y2 = swap;
            swap = minXc;
            minXc = minYc;
            minYc = swap;
            swap = maxXc;
            maxXc = maxYc;
            maxYc = swap;
         }

         if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
         }

         int deltaX = x2 - x1;
         int deltaY = y2 - y1 < 0 ? -(y2 - y1) : y2 - y1;
         int error = deltaX / 2;
         int yStep = y1 < y2 ? 1 : -1;
         if (x1 < minXc) {
            for (; x1 < minXc; x1++) {
               if ((error -= deltaY) < 0) {
                  y1 += yStep;
                  error += deltaX;
               }
            }

            x1 = minXc;
         }

         while (y1 < minYc || y1 > maxYc) {
            x1++;
            if ((error -= deltaY) < 0) {
               y1 += yStep;
               error += deltaX;
            }
         }

         int count = (x2 < maxXc ? x2 : maxXc) - (x1 - 1);
         int pos;
         int majorStep;
         int minorStep;
         if (steep) {
            pos = x1 * destWidth + y1;
            majorStep = destWidth;
            minorStep = yStep;
         } else {
            pos = y1 * destWidth + x1;
            majorStep = 1;
            minorStep = yStep > 0 ? destWidth : -destWidth;
         }

         if (alpha == 255) {
            while (--count >= 0) {
               dest[pos] = color;
               pos += majorStep;
               if ((error -= deltaY) < 0) {
                  y1 += yStep;
                  pos += minorStep;
                  error += deltaX;
                  if (y1 < minYc || y1 > maxYc) {
                     return;
                  }
               }
            }

            return;
         }

         if (destAlphaMode == 0) {
            while (--count >= 0) {
               int opaque = -16777216;
               int destRB = dest[pos] & 0xff00ff;
               int blendRB = opaque | destRB + (((color & 0xff00ff) - destRB) * alpha >> 8) & 0xff00ff;
               int destG = dest[pos] & 0xff00;
               dest[pos] = blendRB | destG + (((color & 0xff00) - destG) * alpha >> 8) & 0xff00;
               pos += majorStep;
               if ((error -= deltaY) >= 0) {
                  continue;
               }

               y1 += yStep;
               pos += minorStep;
               error += deltaX;
               if (y1 < minYc || y1 > maxYc) {
                  break;
               }
            }

            return;
         }

         while (--count >= 0) {
            int destAlpha;
            if ((destAlpha = dest[pos] >>> 24) == 0) {
               dest[pos] = color;
            } else if (destAlpha == 255) {
               int opaque = -16777216;
               int destRB = dest[pos] & 0xff00ff;
               int blendRB = opaque | destRB + (((color & 0xff00ff) - destRB) * alpha >> 8) & 0xff00ff;
               int destG = dest[pos] & 0xff00;
               dest[pos] = blendRB | destG + (((color & 0xff00) - destG) * alpha >> 8) & 0xff00;
            } else {
               int outAlpha;
               if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                  dest[pos] = 0;
               } else {
                  int weight = (255 - alpha) * destAlpha;
                  int red = ((color >> 16 & 0xff) * alpha + (weight * (dest[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                  int green = ((color >> 8 & 0xff) * alpha + (weight * (dest[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                  int blue = ((color & 0xff) * alpha + (weight * (dest[pos] & 0xff) >> 8)) / outAlpha;
                  if (red > 255) {
                     red = 255;
                  }

                  if (green > 255) {
                     green = 255;
                  }

                  if (blue > 255) {
                     blue = 255;
                  }

                  dest[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
               }
            }

            pos += majorStep;
            if ((error -= deltaY) < 0) {
               y1 += yStep;
               pos += minorStep;
               error += deltaX;
               if (y1 >= minYc && y1 <= maxYc) {
                  continue;
               }

               break;
            }
         }
      }
   }

   public final void cacheModules(int palette, int first, int last, int reserved) {
      if ((this.renderFlags & 1) != 0) {
         if (this.modulePixelCache == null) {
            this.modulePixelCache = new int[this.paletteCount][][];
         }

         if (this.modulePixelCache[palette] == null) {
            this.modulePixelCache[palette] = new int[this.moduleCount][];
         }
      } else {
         if (this.moduleImageCache == null) {
            this.moduleImageCache = new Image[this.paletteCount][];
         }

         if (this.moduleImageCache[palette] == null) {
            this.moduleImageCache[palette] = new Image[this.moduleCount];
         }
      }

      if (this.moduleCount == 0) {
         return;
      }

      if (last == -1) {
         last = this.moduleCount - 1;
      }

      if ((this.flags & 16777224) != 0) {
         int savedPalette = this.activePalette;
         this.activePalette = palette;
         if (gcFlag) {
            System.gc();
         }

         for (; first <= last; ++first) {
            if (this.getModuleKind(first) == 0) {
               int width = this.getModuleWidth(first);
               int height = this.getModuleHeight(first);
               int[] pixels;
               if (width > 0 && height > 0 && (pixels = this.decodeModule(first)) != null) {
                  int size = width * height;
                  if ((this.renderFlags & 1) == 0) {
                     boolean transparent = false;

                     for (int i = 0; i < size; ++i) {
                        if ((pixels[i] & ~0xffffff) != -16777216) {
                           transparent = true;
                           break;
                        }
                     }

                     this.moduleImageCache[palette][first] = GameUtil.createRgbImage(pixels, width, height, transparent);
                     continue;
                  }

                  if (this.modulePixelCache[palette][first] == null || this.modulePixelCache[palette][first].length != size) {
                     this.modulePixelCache[palette][first] = new int[size];
                  }

                  System.arraycopy(pixels, 0, this.modulePixelCache[palette][first], 0, size);
               }
            }
         }

         if (gcFlag) {
            System.gc();
         }

         this.activePalette = savedPalette;
      }

      if (gcFlag) {
         System.gc();
      }
   }

   final void cacheRangeOne(int palette, int frame) {
      this.cacheFrameModules(palette, frame, -1);
   }

   private void cacheFrameModules(int palette, int frame, int mapIndex) {
      boolean savedGc = gcFlag;
      if (gcFlag) {
         System.gc();
         gcFlag = false;
      }

      int count = this.getFramePieceCount(frame);

      for (int index = 0; index < count; ++index) {
         int module = this.getPieceModule(frame, index);
         int pieceFlagsValue = this.pieceFlags[this.frameFirstPiece[frame] + index] & 255;
         if ((pieceFlagsValue & 16) != 0) {
            this.cacheFrameModules(palette, module, mapIndex);
         } else {
            if (mapIndex >= 0) {
               module = this.moduleMaps[mapIndex][module];
            }

            int modulePalette = palette;
            if ((this.flags & 16384) != 0 && (this.renderFlags & 16) == 0) {
               if ((this.flags & 16384) != 0) {
                  int piece = this.frameFirstPiece[frame] + index;
                  modulePalette = this.piecePalettes[piece];
               } else {
                  modulePalette = this.activePalette;
               }
            }

            if (this.getModuleImage(module, modulePalette) == null) {
               this.cacheModules(modulePalette, module, module, -1);
            }
         }
      }

      gcFlag = savedGc;
      if (savedGc) {
         System.gc();
      }
   }

   final void cacheRange(int palette, int first, int last, int reserved) {
      if (last == -1) {
         last = this.getFrameCount();
      }

      boolean savedGc = gcFlag;
      if (gcFlag) {
         System.gc();
         gcFlag = false;
      }

      for (; first < last; ++first) {
         this.cacheFrameModules(palette, first, -1);
      }

      gcFlag = savedGc;
      if (savedGc) {
         System.gc();
      }
   }

   private int findShapeOffset(int module) {
      if (this.shapeIndex != null) {
         for (int i = 0; i < this.shapeIndex.length; i += 2) {
            if (this.shapeIndex[i] == module) {
               return this.shapeIndex[i + 1];
            }
         }
      }

      return -1;
   }

   public final void drawModule(Graphics g, int module, int x, int y, int transform) {
      int originalX = x;
      int originalY = y;
      if (this.moduleMapIndex >= 0) {
         module = this.moduleMaps[this.moduleMapIndex][module];
      }

      int width = this.getModuleWidth(module);
      int height = this.getModuleHeight(module);
      int rawWidth = width;
      int rawHeight = height;
      if ((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      if (this.getModuleKind(module) != 0 && g != null) {
         g.setColor(this.moduleColors[module]);
         if (GameUtil.hasFlag(13)) {
            int scaleX = GameUtil.getScaleX();
            int scaleY = GameUtil.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
         }

         switch (this.moduleKinds[module]) {
            case 1:
               width--;
               height--;
               if (GameUtil.hasFlag(12)) {
                  int level = GameUtil.getAlphaLevel();
                  GameUtil.fillRectAlpha(g, x, y, width, height, this.moduleColors[module] & 0xffffff | level << 24);
                  return;
               }

               GameUtil.drawRect(g, x, y, width, height);
               return;
            case 2:
               if ((this.moduleColors[module] & ~0xffffff) != -16777216 && (this.moduleColors[module] & ~0xffffff) != 0) {
                  GameUtil.setFillColor(this.moduleColors[module]);
                  GameUtil.fillRectBlended(g, x, y, width, height);
                  return;
               }

               if (GameUtil.hasFlag(12)) {
                  int level = GameUtil.getAlphaLevel();
                  GameUtil.setFillColor(this.moduleColors[module] & 0xffffff | level << 24);
                  GameUtil.fillRectBlended(g, x, y, width, height);
                  return;
               }

               GameUtil.fillRect(g, x, y, width, height);
               return;
            case 3:
            case 4: {
               int index;
               if ((index = this.findShapeOffset(module)) != -1) {
                  int startAngle = this.shapeData[index];
                  int arcAngle = this.shapeData[index + 1];
                  if ((transform & 1) != 0) {
                     startAngle = 180 - startAngle;
                     arcAngle = -arcAngle;
                  }

                  if ((transform & 2) != 0) {
                     startAngle = -startAngle;
                     arcAngle = -arcAngle;
                  }

                  if ((transform & 4) != 0) {
                     startAngle -= 90;
                  }

                  if (this.moduleKinds[module] == 3) {
                     GameUtil.fillArc(g, x, y, width, height, startAngle, arcAngle);
                     return;
                  }

                  GameUtil.drawArc(g, x, y, width, height, startAngle, arcAngle);
               }

               return;
            }
            case 6:
            case 7: {
               int index;
               if ((index = this.findShapeOffset(module)) != -1) {
                  int ax = this.shapeData[index];
                  int ay = this.shapeData[index + 1];
                  int bx = this.shapeData[index + 2];
                  int by = this.shapeData[index + 3];
                  if ((transform & 1) != 0) {
                     ax = -ax;
                     bx = -bx;
                     x += GameUtil.abs(ax) > GameUtil.abs(bx) ? GameUtil.abs(ax) : GameUtil.abs(bx);
                  }

                  if ((transform & 2) != 0) {
                     ay = -ay;
                     by = -by;
                     y += GameUtil.abs(ay) > GameUtil.abs(by) ? GameUtil.abs(ay) : GameUtil.abs(by);
                  }

                  if ((transform & 4) != 0) {
                     int extent = GameUtil.abs(ay) > GameUtil.abs(by) ? GameUtil.abs(ay) : GameUtil.abs(by);
                     int shiftY = y - originalY;
                     y = originalY + (x - originalX);
                     x = originalX - shiftY + extent;
                     int swap = ax;
                     ax = -ay;
                     ay = swap;
                     swap = bx;
                     bx = -by;
                     by = swap;
                  }

                  if (this.moduleKinds[module] == 6) {
                     GameUtil.drawLine(g, x, y, x + ax, y + ay);
                     GameUtil.drawLine(g, x + ax, y + ay, x + bx, y + by);
                     GameUtil.drawLine(g, x, y, x + bx, y + by);
                     return;
                  }

                  GameUtil.fillTriangle(g, x, y, x + ax, y + ay, x + bx, y + by);
               }

               return;
            }
            case 8: {
               int lineX1 = x;
               int lineX2 = x + width;
               int lineY1 = y;
               int lineY2 = y + height;
               if ((transform & 1) != 0) {
                  lineX1 = lineX2;
                  lineX2 = originalX;
               }

               if ((transform & 2) != 0) {
                  lineY1 = lineY2;
                  lineY2 = originalY;
               }

               if ((transform & 4) != 0) {
                  int swap = lineX1;
                  lineX1 = lineX2;
                  lineX2 = swap;
               }

               GameUtil.drawLine(g, lineX1, lineY1, lineX2, lineY2);
               return;
            }
            case 9: {
               int index;
               if ((index = this.findShapeOffset(module)) != -1) {
                  int startColor = this.moduleColors[module];
                  int endLow = this.shapeData[index] & 0xffff;
                  int endColor = endLow | this.shapeData[index + 1] << 16 & ~0xffff;
                  short direction = this.shapeData[index + 2];
                  if ((transform & 1) != 0 && direction < 2) {
                     int swap = startColor;
                     startColor = endColor;
                     endColor = swap;
                  }

                  if ((transform & 2) != 0 && direction > 1) {
                     int swap = startColor;
                     startColor = endColor;
                     endColor = swap;
                  }

                  int anchor;
                  if (direction == 0) {
                     anchor = 4;
                  } else if (direction == 1) {
                     anchor = 8;
                  } else if (direction == 2) {
                     anchor = 16;
                  } else {
                     anchor = 32;
                  }

                  if ((transform & 4) != 0) {
                     if (anchor == 4) {
                        anchor = 16;
                     } else if (anchor == 8) {
                        anchor = 32;
                     } else if (anchor == 16) {
                        anchor = 8;
                     } else if (anchor == 32) {
                        anchor = 4;
                     }
                  }

                  GameUtil.fillGradient(g, x, y, width, height, startColor, endColor, anchor);
               }

               break;
            }
            default:
               break;
         }

         return;
      }

      if (drawMode == 1) {
         if (this.getModuleKind(module) == 5) {
            x -= width >> 1;
            y -= height >> 1;
         }

         if (x < minX) {
            minX = x;
         }

         if (y < minY) {
            minY = y;
         }

         if (x + width > maxX) {
            maxX = x + width;
         }

         if (y + height > maxY) {
            maxY = y + height;
         }

         return;
      }

      if (this.getModuleKind(module) != 0) {
         return;
      }

      if (width > 0 && height > 0) {
         if (GameUtil.hasGraphics(g)) {
            int clipLeft = GameUtil.getClipX(g);
            int clipTop = GameUtil.getClipY(g);
            int clipWidthValue = GameUtil.getClipWidth(g);
            int clipHeightValue = GameUtil.getClipHeight(g);
            if (GameUtil.hasFlag(13)) {
               int scaleX = GameUtil.getScaleX();
               int scaleY = GameUtil.getScaleY();
               int scaledWidth = width * scaleX / 100;
               int scaledHeight = height * scaleY / 100;
               if (originalX + scaledWidth < clipLeft || originalY + scaledHeight < clipTop || originalX >= clipLeft + clipWidthValue || originalY >= clipTop + clipHeightValue) {
                  return;
               }
            } else if (originalX + width < clipLeft || originalY + height < clipTop || originalX >= clipLeft + clipWidthValue || originalY >= clipTop + clipHeightValue) {
               return;
            }
         }

         int[] pixels = null;
         Image image = null;
         if ((this.flags & 16777224) != 0) {
            if (this.moduleImageCache != null && this.moduleImageCache[this.activePalette] != null) {
               image = this.moduleImageCache[this.activePalette][module];
            }

            if (this.modulePixelCache != null && this.modulePixelCache[this.activePalette] != null) {
               pixels = this.modulePixelCache[this.activePalette][module];
            }

            boolean alpha = this.hasAlpha;
            if ((this.renderFlags & 1) != 0) {
               if (pixels == null) {
                  pixels = this.decodeModule(module);
               }

               if (GameUtil.effectsEnabled && GameUtil.getEffectMode() != 0) {
                  if ((pixels = GameUtil.applyEffect(g, pixels, x, y, rawWidth, rawHeight, transform, alpha, this.hasTransparency)) == null) {
                     return;
                  }

                  alpha = GameUtil.effectHasAlpha;
                  transform = 0;
                  rawWidth = GameUtil.effectWidth;
                  rawHeight = GameUtil.effectHeight;
               }

               if (pixels != null) {
                  GameUtil.drawPixels(g, pixels, 0, rawWidth, x, y, rawWidth, rawHeight, alpha, alpha, transform);
               }

               return;
            }

            if (image == null) {
               int[] decoded = pixels;
               if (pixels == null) {
                  decoded = this.decodeModule(module);
               }

               if (decoded == null) {
                  return;
               }

               if (GameUtil.effectsEnabled && GameUtil.getEffectMode() != 0) {
                  if ((decoded = GameUtil.applyEffect(g, decoded, x, y, rawWidth, rawHeight, transform, alpha, this.hasTransparency)) == null) {
                     return;
                  }

                  alpha = GameUtil.effectHasAlpha;
                  transform = 0;
                  rawWidth = GameUtil.effectWidth;
                  rawHeight = GameUtil.effectHeight;
               }

               GameUtil.drawPixels(g, decoded, 0, rawWidth, x, y, rawWidth, rawHeight, alpha, alpha, transform);
               return;
            }

            if (GameUtil.effectsEnabled && GameUtil.getEffectMode() != 0) {
               int[] result;
               if ((result = GameUtil.applyImageEffect(g, image, x, y, rawWidth, rawHeight, transform, alpha, this.hasTransparency)) == null) {
                  return;
               }

               boolean resultAlpha = GameUtil.effectHasAlpha;
               int resultWidth = GameUtil.effectWidth;
               int resultHeight = GameUtil.effectHeight;
               GameUtil.drawRgbSimple(g, result, resultWidth, x, y, resultWidth, resultHeight, resultAlpha);
               return;
            }

            int imageWidth = this.getModuleWidth(module);
            int imageHeight = this.getModuleHeight(module);
            if (sharedBuffer != null) {
               int[] buffer = getBuffer(sharedBuffer);
               GameUtil.getImageRgb(image, buffer, imageWidth, 0, imageWidth, imageHeight);
               GameUtil.drawPixels(g, buffer, 0, imageWidth, x, y, imageWidth, imageHeight, alpha, alpha, transform);
               return;
            }

            if (image != null) {
               if (rotationMap1[transform & 7] == 0) {
                  g.drawImage(image, x, y, 0);
                  return;
               }

               g.drawRegion(image, 0, 0, imageWidth, imageHeight, rotationMap1[transform & 7], x, y, 0);
            }
         }
      }
   }

   final void prerenderFrames(int palette, int first, int last) {
      int frameTotal = this.getFrameCount();
      if (last == -1 || last >= frameTotal) {
         last = frameTotal - 1;
      }

      if ((this.renderFlags & 1) != 0) {
         if (this.frameRawCache == null) {
            this.frameRawCache = new int[this.paletteCount][][];
         }

         if (this.frameRawCache[palette] == null) {
            this.frameRawCache[palette] = new int[frameTotal][];
         }

         for (int frame = first; frame <= last; ++frame) {
            this.frameRawCache[palette][frame] = this.renderFrameToArray(frame, palette, 0);
         }

         return;
      }

      if (this.frameImageCache == null) {
         this.frameImageCache = new Image[this.paletteCount][][];
      }

      int cacheIndex = this.moduleMapIndex + 1;
      if (this.frameImageCache[palette] == null) {
         int used = 0;
         if (this.moduleMaps != null) {
            for (used = 15; used >= 0 && this.moduleMaps[used] == null; --used) {
            }

            ++used;
         }

         this.frameImageCache[palette] = new Image[used + 1][];
      }

      if (this.frameImageCache[palette][cacheIndex] == null) {
         this.frameImageCache[palette][cacheIndex] = new Image[frameTotal];
      }

      for (int frame = first; frame <= last; ++frame) {
         Image[] images = this.frameImageCache[palette][cacheIndex];
         int width = this.getFrameWidth(frame);
         int height = this.getFrameHeight(frame);
         if (GameUtil.hasFlag(13)) {
            int scaleX = GameUtil.getScaleX();
            int scaleY = GameUtil.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
         }

         int[] pixels;
         images[frame] = width != 0 && height != 0 ? (pixels = this.renderFrameToArray(frame, palette, 0)) == null ? null : GameUtil.createRgbImage(pixels, width, height, renderedFrameAlpha) : null;
      }
   }

   private int[] renderFrameToArray(int frame, int palette, int reserved) {
      int width = this.getFrameWidth(frame);
      int height = this.getFrameHeight(frame);
      int left = this.getFrameLeft(frame);
      int top = this.getFrameTop(frame);
      int offsetX = -left;
      int offsetY = -top;
      if (GameUtil.hasFlag(13)) {
         int scaleX = GameUtil.getScaleX();
         int scaleY = GameUtil.getScaleY();
         width = width * scaleX / 100;
         height = height * scaleY / 100;
         offsetX = offsetX * scaleX / 100;
         offsetY = offsetY * scaleY / 100;
      }

      int size = width * height;
      if (width != 0 && height != 0) {
         int[] pixels = new int[size];
         int savedPalette = this.activePalette;
         this.activePalette = palette;
         setDrawTarget(pixels, width, height, 2);
         this.drawFrame(GameUtil.bufferGraphics, frame, offsetX, offsetY, 0);
         setDrawTarget(null, 0, 0, 2);
         renderedFrameAlpha = true;
         this.activePalette = savedPalette;
         return pixels;
      } else {
         return null;
      }
   }

   final int[] getFrameArray(int frame) {
      return this.getFrameArrayFor(frame, this.activePalette);
   }

   private int[] getFrameArrayFor(int frame, int palette) {
      return this.frameRawCache != null && this.frameRawCache[palette] != null ? this.frameRawCache[palette][frame] : null;
   }

   private Image getFrameImage(int frame, int palette) {
      if (this.frameImageCache != null && this.frameImageCache[palette] != null) {
         int cacheIndex = this.moduleMapIndex + 1;
         return this.frameImageCache[palette][cacheIndex][frame];
      } else {
         return null;
      }
   }

   final void clearFrameCache() {
      if ((this.renderFlags & 1) != 0) {
         if (this.frameRawCache != null) {
            for (int i = 0; i < this.frameRawCache.length; ++i) {
               this.frameRawCache[i] = null;
            }
         }
      } else if (this.frameImageCache != null) {
         for (int i = 0; i < this.frameImageCache.length; ++i) {
            if (this.frameImageCache[i] != null) {
               for (int j = 0; j < this.frameImageCache[i].length; ++j) {
                  this.frameImageCache[i][j] = null;
               }

               this.frameImageCache[i] = null;
            }
         }

         this.frameImageCache = null;
      }
   }

   // number of palettes holding a pre-rendered copy of the frame (prerenderFrames)
   final int getFrameUseCount(int frame) {
      int count = 0;

      for (int palette = 0; palette < this.paletteCount; ++palette) {
         if (this.getFrameImage(frame, palette) != null || this.getFrameArrayFor(frame, palette) != null) {
            ++count;
         }
      }

      return count;
   }

   final void clearFrameImage(int frame) {
      for (int palette = 0; this.frameImageCache != null && palette < this.frameImageCache.length; ++palette) {
         if (this.frameImageCache[palette] != null && this.frameImageCache[palette][this.moduleMapIndex + 1] != null) {
            this.frameImageCache[palette][this.moduleMapIndex + 1][frame] = null;
         }
      }
   }

   // the int[] copies carry the alpha mask of the frame
   final void clearFramePixels(int frame) {
      for (int palette = 0; this.frameRawCache != null && palette < this.frameRawCache.length; ++palette) {
         if (this.frameRawCache[palette] != null) {
            this.frameRawCache[palette][frame] = null;
         }
      }
   }

   // drops the decoded module images that the frame's pieces place at their offsets
   final void clearFrameModules(int frame) {
      for (int index = 0; index < this.getFramePieceCount(frame); ++index) {
         int module = this.getPieceModule(frame, index);
         if ((this.pieceFlags[this.frameFirstPiece[frame] + index] & 16) != 0) {
            this.clearFrameModules(module);
            continue;
         }

         for (int palette = 0; palette < this.paletteCount; ++palette) {
            if (this.moduleImageCache != null && this.moduleImageCache[palette] != null && module < this.moduleImageCache[palette].length) {
               this.moduleImageCache[palette][module] = null;
            }

            if (this.modulePixelCache != null && this.modulePixelCache[palette] != null && module < this.modulePixelCache[palette].length) {
               this.modulePixelCache[palette][module] = null;
            }
         }
      }
   }

   final int getRenderMode() {
      return this.renderFlags & 1;
   }

   // decodes a module's compressed pixel data through the active palette into pixelBuffer
   private int[] decodeModule(int module) {
      if (this.pixelOffsets != null && this.pixelData != null) {
         byte[] data = this.pixelData;
         int pos = this.pixelOffsets[module];
         int width = this.getModuleWidth(module);
         int height = this.getModuleHeight(module);
         int out = 0;
         int total = width * height;
         if (pixelBuffer == null) {
            pixelBuffer = new int[3127];
         }

         boolean decoded;
         if (this.palettes == null) {
            decoded = false;
         } else {
            int[] palette;
            if ((palette = this.palettes[this.activePalette]) == null) {
               decoded = false;
            } else {
               if (this.pixelEncoding == 25840) {
                  while (out < total) {
                     int value = data[pos++] & 255;
                     int color = palette[value & this.paletteMask];
                     int run = value >> this.paletteShift;
                     while (run-- >= 0) {
                        pixelBuffer[out++] = color;
                     }
                  }
               } else if (this.pixelEncoding == 10225) {
                  while (out < total) {
                     int value;
                     if ((value = data[pos++] & 255) > 127) {
                        int color = palette[data[pos++] & 255];
                        value -= 128;
                        while (value-- > 0) {
                           pixelBuffer[out++] = color;
                        }

                        continue;
                     }

                     pixelBuffer[out++] = palette[value];
                  }
               } else if (this.pixelEncoding == 22258) {
                  pos--;
                  out--;
                  total--;
                  while (out < total) {
                     pos++;
                     int value;
                     if ((value = data[pos]) < 0) {
                        value += 128;
                        do {
                           out++;
                           pos++;
                           pixelBuffer[out] = palette[data[pos] & 255];
                        } while (--value > 0);

                        continue;
                     }

                     pos++;
                     int color = palette[data[pos] & 255];
                     do {
                        out++;
                        pixelBuffer[out] = color;
                     } while (--value > 0);
                  }
               } else if (this.pixelEncoding == 5632) {
                  int bytes = total + ((total & 1) == 0 ? 0 : 2) >> 1;
                  while (--bytes >= 0) {
                     byte value = data[pos++];
                     pixelBuffer[out++] = palette[value >> 4 & 15];
                     pixelBuffer[out++] = palette[value & 15];
                  }
               } else if (this.pixelEncoding == 1024) {
                  int bytes = total + ((total & 3) == 0 ? 0 : 4) >> 2;
                  while (--bytes >= 0) {
                     byte value = data[pos++];
                     pixelBuffer[out++] = palette[value >> 6 & 3];
                     pixelBuffer[out++] = palette[value >> 4 & 3];
                     pixelBuffer[out++] = palette[value >> 2 & 3];
                     pixelBuffer[out++] = palette[value & 3];
                  }
               } else if (this.pixelEncoding == 22018) {
                  while (--total >= 0) {
                     pixelBuffer[out++] = palette[data[pos++] & 255];
                  }
               }

               decoded = true;
            }
         }

         if (decoded) {
            return pixelBuffer;
         }
      }

      return null;
   }

   static final int getTextWidth() {
      return textWidth;
   }

   public final void loadFontTable(short[] table) {
      this.bucketCount = table[0];
      this.charMap = new short[this.bucketCount][];
      int pos = 1;

      for (int i = 0; i < this.bucketCount; ++i) {
         this.charMap[i] = new short[2];
         this.charMap[i][0] = table[pos++];
         this.charMap[i][1] = table[pos++];
      }

      int index = pos;
      while (index < table.length) {
         short bucket = table[index++];
         short extra = table[index++];
         short[] entries = new short[(extra << 1) + 2];
         entries[0] = this.charMap[bucket][0];
         entries[1] = this.charMap[bucket][1];

         for (int i = 0; i < extra; ++i) {
            entries[(i << 1) + 2] = table[index++];
            entries[(i << 1) + 3] = table[index++];
         }

         this.charMap[bucket] = entries;
      }

      this.ascent = -this.getPieceDY(0, 0);
      int descent = this.getPieceDY(0, 1);
      this.fontHeight = this.ascent + descent;
      this.computeLineGap();
      this.spaceWidth = this.getPieceDX(this.getCharIndex(32), 0);
   }

   final int getCharIndex(int ch) {
      if (this.charMap == null) {
         return 0;
      }

      int bucket = ch % this.bucketCount;
      if (this.charMap[bucket][0] == ch) {
         return this.charMap[bucket][1];
      }

      int i = 2;
      int length = this.charMap[bucket].length;
      for (; i < length && this.charMap[bucket][i] != ch; i += 2) {
      }

      if (i >= length) {
         return 1;
      }

      return this.charMap[bucket][i + 1];
   }

   final int getLineGap() {
      return this.scale >= 0 ? this.lineGap * this.scale >> 8 : this.lineGap + 2;
   }

   public final void setLineGap(int gap) {
      this.lineGap = gap;
   }

   public final void computeLineGap() {
      this.lineGap = this.getPieceDY(0, 2) - this.getPieceDY(0, 1);
   }

   final int getLineSpacing() {
      return this.scale >= 0 ? this.fontHeight * this.scale >> 8 : this.fontHeight;
   }

   private int getSpaceWidth() {
      return this.scale >= 0 ? this.spaceWidth * this.scale >> 8 : this.spaceWidth;
   }

   private int getCharSpacing() {
      return this.scale >= 0 ? 0 * this.scale >> 8 : 0;
   }

   private int getFontHeight() {
      return this.scale >= 0 ? this.fontHeight * this.scale >> 8 : this.fontHeight;
   }

   private static final int getLineEnd(short[] lines, int line) {
      return lines[(line << 1) + 1];
   }

   private static final int getLineWidth(short[] lines, int line) {
      return lines[(line << 1) + 2];
   }

   // returns [lineCount, (endOffset, width) per line]
   public final short[] wrapText(String text, int width, boolean breakAnywhere) {
      if (textBuffer == null) {
         textBuffer = new short[300];
      }

      int length = text.length();
      short lineWidth = 0;
      short out = 1;
      short breakPos = 0;
      boolean breakItalic = this.italicOn;
      boolean canBreak = false;
      short wordWidth = 0;
      boolean italic = this.italicOn;

      for (int i = 0; i < length; ++i) {
         char ch;
         if ((ch = text.charAt(i)) == ' ') {
            lineWidth += (short) this.getSpaceWidth();
            breakPos = (short) i;
            breakItalic = italic;
            canBreak = true;
            wordWidth = 0;
            if (lineWidth > width && !breakAnywhere) {
               canBreak = false;

               for (int j = breakPos; j >= 0 && text.charAt(j) == ' '; --j) {
                  lineWidth -= (short) this.getSpaceWidth();
               }

               for (; breakPos < length && text.charAt(breakPos) == ' '; ++breakPos) {
               }

               i = --breakPos;
               italic = breakItalic;
               textBuffer[out++] = (short) (breakPos + 1);
               textBuffer[out++] = lineWidth;
               lineWidth = 0;
            }
         } else if (ch == '\\') {
            ++i;
            if (text.charAt(i) == '^') {
               italic = !italic;
            }
         } else if (ch == '\n') {
            textBuffer[out++] = (short) i;
            textBuffer[out++] = lineWidth;
            lineWidth = 0;
            wordWidth = 0;
         } else {
            int glyph;
            if (ch < ' ') {
               if (ch == '\u0001') {
                  ++i;
                  continue;
               }

               if (ch != '\u0002') {
                  continue;
               }

               ++i;
               glyph = text.charAt(i);
            } else {
               glyph = this.getCharIndex(ch);
            }

            if (glyph > this.getFrameCount()) {
               glyph = 0;
            }

            int advance = this.getCharWidth(glyph) + this.getCharSpacing();
            if (italic) {
               ++advance;
            }

            wordWidth += (short) advance;
            if ((lineWidth += (short) advance) > width && (canBreak || breakAnywhere)) {
               if (breakAnywhere) {
                  lineWidth -= (short) advance;
                  breakPos = (short) (i - 1);
               }

               canBreak = false;

               for (int j = breakPos; j >= 0 && text.charAt(j) == ' '; --j) {
                  lineWidth -= (short) this.getSpaceWidth();
               }

               if (breakAnywhere) {
                  breakItalic = italic;
                  wordWidth = 0;
               }

               textBuffer[out++] = (short) (breakPos + 1);
               textBuffer[out++] = (short) (lineWidth - wordWidth);
               lineWidth = 0;
               i = breakPos;
               italic = breakItalic;
            }
         }
      }

      textBuffer[out++] = (short) length;
      textBuffer[out++] = lineWidth;
      textBuffer[0] = (short) (out / 2);
      return textBuffer;
   }

   public final void drawTextLine(Graphics g, String text, short[] lines, int y, int anchor) {
      this.drawTextLines(g, text, lines, 120, y, 0, -1, anchor, -1);
   }

   public final void drawTextLines(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
      short lineTotal = lines[0];
      int baseHeight = this.getFontHeight();
      if (lineCount == -1) {
         lineCount = lineTotal;
      }

      if (firstLine + lineCount > lineTotal) {
         lineCount = lineTotal - firstLine;
      }

      int lineStep = this.getLineGap() + baseHeight;
      if ((anchor & 32) != 0) {
         y -= lineStep * (lineCount - 1);
      } else if ((anchor & 2) != 0) {
         y -= lineStep * (lineCount - 1) >> 1;
      }

      savedTextPalette = this.activePalette;
      if (charLimit >= 0) {
         textLimit = (firstLine > 0 ? getLineEnd(lines, firstLine - 1) : 0) + charLimit;
      }

      int clipTop = GameUtil.getClipY(g);
      int clipBottom = clipTop + GameUtil.getClipHeight(g);
      int topLimit = clipTop - lineStep;
      int bottomLimit = clipBottom + lineStep;

      for (int line = 0; firstLine < lineTotal && line <= lineCount - 1; ++firstLine, ++line) {
         textStart = firstLine > 0 ? getLineEnd(lines, firstLine - 1) : 0;
         textEnd = getLineEnd(lines, firstLine);
         if (textStart < text.length() && text.charAt(textStart) == '\n') {
            ++textStart;
         }

         int lineX = x;
         int lineY;
         if ((lineY = y + line * lineStep) >= topLimit) {
            if (lineY > bottomLimit) {
               break;
            }

            if ((anchor & 43) != 0) {
               if (this.scale >= 0) {
                  if ((anchor & 8) != 0) {
                     lineX = x - (getLineWidth(lines, firstLine) * this.scale >> 8);
                  } else if ((anchor & 1) != 0) {
                     lineX = x - (getLineWidth(lines, firstLine) * this.scale >> 9);
                  }
               } else if ((anchor & 8) != 0) {
                  lineX = x - getLineWidth(lines, firstLine);
               } else if ((anchor & 1) != 0) {
                  lineX = x - (getLineWidth(lines, firstLine) >> 1);
               }

               if ((anchor & 32) != 0) {
                  lineY -= this.getFontHeight();
               } else if ((anchor & 2) != 0) {
                  lineY -= this.getFontHeight() >> 1;
               }
            }

            this.drawTextInternal(g, text, lineX, lineY, 0, false);
         }
      }

      textStart = -1;
      textEnd = -1;
      textLimit = -1;
      this.activePalette = savedTextPalette;
   }

   public final void measureText(String text) {
      this.measureText(text, null);
   }

   private void measureText(String text, char[] chars) {
      if (text == null) {
         return;
      }

      textWidth = 0;
      textHeight = this.getFontHeight();
      int width = 0;
      boolean isString = text != null;
      int i = textStart >= 0 ? textStart : 0;
      int end;
      if (isString) {
         end = textEnd >= 0 ? textEnd : text.length();
      } else {
         end = textEnd >= 0 ? textEnd : chars.length;
      }

      boolean italic = this.italicOn;

      for (; i < end; ++i) {
         char ch;
         if ((ch = isString ? text.charAt(i) : chars[i]) == '\\') {
            ++i;
            if ((isString ? text.charAt(i) : chars[i]) == '^') {
               italic = !italic;
            }
         } else {
            int glyph;
            if (ch > ' ') {
               glyph = this.getCharIndex(ch);
            } else {
               if (ch == ' ') {
                  width += this.getSpaceWidth();
                  continue;
               }

               if (ch == ' ') {
                  width += this.getSpaceWidth();
                  continue;
               }

               if (ch == '\n') {
                  if (width > textWidth) {
                     textWidth = width;
                  }

                  width = 0;
                  textHeight += this.getLineGap() + this.getFontHeight();
                  continue;
               }

               if (ch == '\u0001') {
                  ++i;
                  continue;
               }

               if (ch != '\u0002') {
                  continue;
               }

               ++i;
               glyph = isString ? text.charAt(i) : chars[i];
            }

            width += this.getCharWidth(glyph) + this.getCharSpacing();
            if (italic) {
               ++width;
            }
         }
      }

      if (width > textWidth) {
         textWidth = width;
      }

      if (textWidth > 0) {
         textWidth -= this.getCharSpacing();
      }
   }

   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      this.drawTextInternal(g, text, x, y, anchor, true);
   }

   private void drawTextInternal(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
      if (text != null) {
         int penY;
         if (this.scale >= 0) {
            penY = y + (this.ascent * this.scale >> 8);
         } else {
            penY = y + this.ascent;
         }

         this.measureText(text, null);
         if ((anchor & 43) != 0) {
            if ((anchor & 8) != 0) {
               x -= textWidth;
            } else if ((anchor & 1) != 0) {
               x -= textWidth >> 1;
            }

            if ((anchor & 32) != 0) {
               penY -= textHeight;
            } else if ((anchor & 2) != 0) {
               penY -= textHeight >> 1;
            }
         }

         int penX = x;
         if (restorePalette) {
            savedTextPalette = this.activePalette;
         }

         int start = textStart >= 0 ? textStart : 0;
         int end = textEnd >= 0 ? textEnd : text.length();
         if (textLimit >= 0 && end > textLimit) {
            end = textLimit;
         }

         for (int i = start; i < end; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != '\\') {
               int glyph;
               if (ch > ' ') {
                  glyph = this.getCharIndex(ch);
               } else {
                  if (ch == ' ') {
                     if (this.underlineOn) {
                        int underscore = this.getCharIndex(95);
                        this.drawFrame(g, underscore, penX + (this.getSpaceWidth() - this.getCharWidth(underscore) >> 1), penY, 0);
                     }

                     penX += this.getSpaceWidth();
                     continue;
                  }

                  if (ch == '\n') {
                     penX = x + 20;
                     penY += this.getLineGap() + this.getFontHeight();
                     continue;
                  }

                  if (ch == '\u0001') {
                     ++i;
                     char code;
                     if ((code = text.charAt(i)) < this.paletteCount) {
                        this.setPalette(code);
                     }

                     if (code == '\u00ff') {
                        this.activePalette = savedTextPalette;
                     }

                     continue;
                  }

                  if (ch != '\u0002') {
                     continue;
                  }

                  ++i;
                  glyph = text.charAt(i);
               }

               char current = text.charAt(i);
               int glyphWidth;
               if (current >= '\u4e00' && current <= '\u9fbb') {
                  glyphWidth = 11;
               } else if (current < '0' || current > '9') {
                  if (current >= 'a' && current <= 'z') {
                     glyphWidth = 6;
                  } else if (current >= 'A' && current <= 'Z') {
                     glyphWidth = 8;
                  } else if (current == '%') {
                     glyphWidth = 10;
                  } else {
                     glyphWidth = 5;
                  }
               } else {
                  glyphWidth = 5;
               }

               lastGlyphWidth = glyphWidth;

               // colour escape codes "\0".."\4" colour everything that follows them
               char[] chars = text.toCharArray();
               int[] colors = new int[text.length()];
               for (int j = 0; j < chars.length; ++j) {
                  colors[j] = 16777215;
               }

               for (int j = 0; j < chars.length; ++j) {
                  if (chars[j] == '\\' && chars[j + 1] == '1') {
                     for (int k = j; k < chars.length; ++k) {
                        colors[k] = 16730891;
                     }
                  }

                  if (chars[j] == '\\' && chars[j + 1] == '2') {
                     for (int k = j; k < chars.length; ++k) {
                        colors[k] = 1638155;
                     }
                  }

                  if (chars[j] == '\\' && chars[j + 1] == '0') {
                     for (int k = j; k < chars.length; ++k) {
                        colors[k] = 16777215;
                     }
                  }

                  if (chars[j] == '\\' && chars[j + 1] == '3') {
                     for (int k = j; k < chars.length; ++k) {
                        colors[k] = 16360723;
                     }
                  }

                  if (chars[j] == '\\' && chars[j + 1] == '4') {
                     for (int k = j; k < chars.length; ++k) {
                        colors[k] = 760823;
                     }
                  }
               }

               g.setColor(colors[i]);
               int glyphTop = penY - 8;
               if (FontData.glyphIndex == null) {
                  try {
                     DataInputStream stream;
                     int strokeBytes = (stream = new DataInputStream("".getClass().getResourceAsStream("/fnt.pak"))).readInt();
                     short glyphCount;
                     FontData.glyphWidths = new byte[glyphCount = stream.readShort()];
                     FontData.glyphStrokes = new byte[strokeBytes];
                     FontData.glyphOffsets = new int[glyphCount];
                     FontData.glyphIndex = new Hashtable<>(glyphCount);
                     int offset = 0;

                     for (int j = 0; j < glyphCount; ++j) {
                        FontData.glyphOffsets[j] = offset;
                        int info = stream.readByte() & 255;
                        FontData.glyphWidths[j] = (byte) ((info & 15) + 1);
                        int strokeCount = stream.readByte() & 255;
                        FontData.glyphStrokes[offset++] = (byte) strokeCount;

                        for (int k = 0; k < strokeCount; ++k) {
                           FontData.glyphStrokes[offset++] = stream.readByte();
                           FontData.glyphStrokes[offset++] = stream.readByte();
                        }
                     }

                     for (int j = 0; j < glyphCount; ++j) {
                        FontData.glyphIndex.put(new StringBuffer().append(stream.readChar()).toString(), new Short((short) j));
                     }

                     stream.close();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               if (current >= ' ') {
                  Object entry = FontData.glyphIndex.get(new StringBuffer().append(current).toString());
                  short glyphId = 99;
                  if (entry != null) {
                     glyphId = (Short) entry;
                  }

                  if (g != null) {
                     // each stroke is a horizontal or vertical run of pixels
                     for (int s = 0; s < FontData.glyphStrokes[FontData.glyphOffsets[glyphId]]; ++s) {
                        int strokeX = (FontData.glyphStrokes[FontData.glyphOffsets[glyphId] + (s << 1) + 1] & 255) >> 4;
                        int strokeY = FontData.glyphStrokes[FontData.glyphOffsets[glyphId] + (s << 1) + 1] & 15;
                        int strokeLength = FontData.glyphStrokes[FontData.glyphOffsets[glyphId] + (s << 1) + 2] >> 1;
                        if ((FontData.glyphStrokes[FontData.glyphOffsets[glyphId] + (s << 1) + 2] & 1) == 0) {
                           g.fillRect(penX + strokeX, glyphTop + strokeY, strokeLength + 1, 1);
                        } else {
                           g.fillRect(penX + strokeX, glyphTop + strokeY, 1, strokeLength + 1);
                        }
                     }
                  }
               }

               if (this.underlineOn) {
                  int underscore = this.getCharIndex(95);
                  this.drawFrame(g, underscore, penX + (this.getCharWidth(glyph) - this.getCharWidth(underscore) >> 1), penY, 0);
               }

               if (this.italicOn) {
                  ++penX;
                  this.drawFrame(g, glyph, penX, penY, 0);
               }

               penX += this.getCharWidth(glyph) + this.getCharSpacing();
            } else {
               ++i;
               char code;
               if ((code = text.charAt(i)) == '_') {
                  this.underlineOn = !this.underlineOn;
               } else if (code == '^') {
                  this.italicOn = !this.italicOn;
               } else {
                  this.setPalette((code & 255) - 48);
               }
            }
         }

         if (restorePalette) {
            this.activePalette = savedTextPalette;
         }
      }
   }

   private final int getCharWidth(int glyph) {
      return this.scale >= 0 ? this.getPieceDX(glyph, 0) * this.scale >> 8 : lastGlyphWidth;
   }

   public final void setPalette(int index) {
      if (index < this.paletteCount && index >= 0) {
         this.activePalette = index;
      }
   }

   final int getPalette() {
      return this.activePalette;
   }

   static final int[] transformPixels(int[] pixels, int width, int height, int transform) {
      if ((transform & 7) == 0) {
         return pixels;
      }

      int[] result = getBuffer(pixels);
      int out = 0;
      int in = 0;
      switch (transform & 7) {
         case 1: {
            int dst = width * height;
            int src = width * (height - 1);
            int rows = height;
            while (--rows >= 0) {
               int cols = width;
               while (--cols >= 0) {
                  dst--;
                  result[dst] = pixels[src++];
               }

               src -= width << 1;
            }

            break;
         }
         case 2: {
            int dst = (height - 1) * width;
            int rows = height;
            while (--rows >= 0) {
               System.arraycopy(pixels, in, result, dst, width);
               dst -= width;
               in += width;
            }

            break;
         }
         case 3: {
            int src = width * height - 1;
            while (src >= 0) {
               result[out++] = pixels[src--];
            }

            break;
         }
         case 4: {
            int dst = width * height;
            int rows = height;
            while (--rows >= 0) {
               int src = rows;
               int cols = width;
               while (--cols >= 0) {
                  dst--;
                  result[dst] = pixels[src];
                  src += height;
               }
            }

            break;
         }
         case 5: {
            int dst = width * height;
            int rows = height;
            while (--rows >= 0) {
               int src = height - 1 - rows;
               int cols = width;
               while (--cols >= 0) {
                  dst--;
                  result[dst] = pixels[src];
                  src += height;
               }
            }

            break;
         }
         case 6: {
            int dst;
            int start = (dst = width * height) - 1;
            int rows = height;
            while (--rows >= 0) {
               int src = start--;
               int cols = width;
               while (--cols >= 0) {
                  dst--;
                  result[dst] = pixels[src];
                  src -= height;
               }
            }

            break;
         }
         case 7: {
            int dst;
            int start = (dst = width * height) - height;
            int rows = height;
            while (--rows >= 0) {
               int src = start++;
               int cols = width;
               while (--cols >= 0) {
                  dst--;
                  result[dst] = pixels[src];
                  src -= height;
               }
            }

            break;
         }
         default:
            break;
      }

      return result;
   }

   static final int[] getScratchBuffer(int[] current) {
      return getBuffer(current);
   }

   public MenuItem() {
      this.underlineOn = false;
      this.italicOn = false;
      this.scale = -1;
   }

   private void initRc4(byte[] key) {
      for (int i = 0; i < 256; ++i) {
         this.rc4State[i] = (byte) i;
      }

      int j = 0;

      for (int i = 0; i < 256; ++i) {
         j = j + this.rc4State[i] + key[i % key.length] & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
      }

      this.rc4I = 0;
      this.rc4J = 0;
   }

   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int index = bytes.length;

         while (index > 0) {
            --index;
            hash = hash * 147 ^ bytes[index];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   public static long getTimeMillis() {
      return started >= 1 ? System.currentTimeMillis() : 0L;
   }

   private static String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for (int i = 0; i < chars.length; ++i) {
         chars[i] = (char) (chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   private void rc4Crypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
      int i = this.rc4I;
      int j = this.rc4J;

      for (int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
         dest[n] = (byte) (src[n + 8] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
      }

      this.rc4I = i;
      this.rc4J = j;
   }

   private final void sha1Init() {
      this.shaH0 = 1732584193;
      this.shaH1 = -271733879;
      this.shaH2 = -1732584194;
      this.shaH3 = 271733878;
      this.shaH4 = 0;
      this.byteCount = 0L;
      this.bufferOffset = 0;
      this.shaH4 = -1009589776;
      this.block = new byte[64];
      this.wArray = new int[80];
   }

   private static void writeInt(byte[] dest, int offset, int value) {
      dest[offset] = (byte) (value >> 24);
      dest[offset + 1] = (byte) (value >>> 16);
      dest[offset + 2] = (byte) (value >>> 8);
      dest[offset + 3] = (byte) value;
   }

   private void sha1Block(byte[] data, int offset) {
      int[] w = this.wArray;
      int i = 0;

      while (i < 16) {
         w[i] = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         ++i;
         offset += 4;
      }

      for (int t = 16; t < 80; ++t) {
         int mixed = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
         w[t] = mixed << 1 | mixed >>> 31;
      }

      int a = this.shaH0;
      int b = this.shaH1;
      int c = this.shaH2;
      int d = this.shaH3;
      int e = this.shaH4;

      int t;
      for (t = 0; t < 20; ++t) {
         int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for (; t < 40; ++t) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for (; t < 60; ++t) {
         int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for (; t < 80; ++t) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.shaH0 += a;
      this.shaH1 += b;
      this.shaH2 += c;
      this.shaH3 += d;
      this.shaH4 += e;
      this.byteCount += 512L;
   }

   private final byte[] sha1Digest() {
      byte[] digest = new byte[20];
      byte[] buffer;
      if ((buffer = this.block) != null) {
         int count = this.bufferOffset;
         long bits = this.byteCount + (count << 3);
         buffer[count++] = -128;
         if (count > 56) {
            while (count < 64) {
               buffer[count++] = 0;
            }

            this.sha1Block(buffer, 0);
            count = 0;
         }

         while (count < 56) {
            buffer[count++] = 0;
         }

         writeInt(buffer, 56, (int) (bits >> 32));
         writeInt(buffer, 60, (int) bits);
         this.sha1Block(buffer, 0);
         this.block = null;
         this.wArray = null;
      }

      writeInt(digest, 0, this.shaH0);
      writeInt(digest, 4, this.shaH1);
      writeInt(digest, 8, this.shaH2);
      writeInt(digest, 12, this.shaH3);
      writeInt(digest, 16, this.shaH4);
      return digest;
   }

   private final void sha1Update(byte[] data, int offset, int length) {
      if (this.bufferOffset > 0) {
         int room = 64 - this.bufferOffset;
         if (length >= room) {
            System.arraycopy(data, offset, this.block, this.bufferOffset, room);
            this.sha1Block(this.block, 0);
            this.bufferOffset = 0;
            offset += room;
            length -= room;
         }
      }

      while (length >= 64) {
         this.sha1Block(data, offset);
         offset += 64;
         length -= 64;
      }

      System.arraycopy(data, offset, this.block, this.bufferOffset, length);
      this.bufferOffset += length;
   }

   public static Displayable getCurrentDisplayable() {
      if (Display.getDisplay(midlet).getCurrent() == null) {
         return null;
      } else {
         return started < 1 ? null : Display.getDisplay(midlet).getCurrent();
      }
   }

   private static int readInt2(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   // decrypts the bundled resource (RC4 keyed by SHA-1) and verifies its SHA-1 checksum
   private byte[] decryptResource() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(decodeString("cd4155e7").getBytes(), 0, key, 0, 8);
         System.arraycopy(decodeString("1d653a?8").getBytes(), 0, key, 8, 8);
         byte[] data = resourceBytes;
         int length;
         if ((length = data.length) >= 36 && data[0] == this.keyVal) {
            this.sha1Init();
            this.sha1Update(data, 1, 7);
            this.sha1Update(key, 0, key.length);
            this.initRc4(this.sha1Digest());
            byte[] plain = new byte[length - 8];
            this.rc4Crypt(data, 8, plain, 0, length - 8);
            this.sha1Init();
            this.sha1Update(data, 0, 8);
            this.sha1Update(plain, 0, length - 28);
            byte[] check = this.sha1Digest();

            for (int i = 0; i < 20; ++i) {
               if (check[i] != plain[length - 28 + i]) {
                  throw new IllegalArgumentException();
               }
            }

            int size = readInt2(plain, 0);
            int marker = readInt2(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
               System.arraycopy(plain, 8, result, 0, length - 36);
               return result;
            }

            throw new IllegalArgumentException();
         }

         throw new IllegalArgumentException();
      } catch (Exception e) {
         return null;
      }
   }

   private void loadLogo() {
      try {
         resourceBytes = this.decryptResource();
         int pos = 0;

         for (int i = 0; i < strings.length; ++i) {
            strings[i] = new StringBuffer().append("")
                  .append((resourceBytes[pos] & 255) << 24 | (resourceBytes[pos + 1] & 255) << 16 | (resourceBytes[pos + 2] & 255) << 8
                  | resourceBytes[pos + 3] & 255).toString();
            pos += 4;
         }

         this.logoImage = Image.createImage(resourceBytes, 80, resourceBytes.length - 80);
         resourceBytes = null;
         if (this.logoImage == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         resourceBytes = null;
         midlet.notifyDestroyed();
      }
   }

   public MenuItem(MIDlet owner) {
      this.frameDelay = 64;
      this.totalFrames = 2048L;
      elapsedTicks = 0L;
      midlet = owner;
      this.loadLogo();
      Display.getDisplay(midlet).setCurrent(this);
   }

   public final void run() {
      while (elapsedTicks < this.totalFrames) {
         if (this.isShown()) {
            long startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            int elapsed;
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < this.frameDelay) {
               try {
                  Thread.sleep((long) (this.frameDelay - elapsed));
               } catch (Exception e) {
               }

               elapsedTicks += (long) this.frameDelay;
               continue;
            }

            elapsedTicks += (long) this.frameDelay;
         }
      }

      ++started;

      try {
         ((GloftCIVI) midlet).registerInstance();
         ((GloftCIVI) midlet).resumeGame();
      } catch (Exception e) {
      }
   }

   public final void startThread() {
      (new Thread(this)).start();
   }

   public final void paint(Graphics g) {
      if (started < 1) {
         if (this.stringIndex < 20) {
            strings[this.stringIndex] = decodeString(strings[this.stringIndex]);
            ++this.stringIndex;
         }

         g.setColor(0);
         g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
         g.setColor(16777215);
         if (this.logoImage != null) {
            g.drawImage(this.logoImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
         }
      }
   }

   public static boolean checkLicense() {
      if (checksumB == hashString(strings[11]) - elapsedTicks) {
         return false;
      }

      return true;
   }

   public static boolean checkExpiry() {
      if (checksumA == hashString(strings[8]) - elapsedTicks) {
         return false;
      }

      return true;
   }
}
