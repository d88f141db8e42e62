package com.z21.z21fwupdate.networking.helpers;

import java.util.Random;

/**
 * Scrambles and unscrambles packets in place. Bytes 0-1 hold a little-endian length whose top bit
 * marks a scrambled packet, and bytes 6-7 hold the seed. Each 32-bit word from byte 8 onward is
 * chained to the word before it, so decoding needs the same length and seed that encoding wrote.
 */
public class Z21CommandEncodeHelper {
  private static Random rand = new Random();
  // Encrypt-Variante
  private static void encodeData(byte p[], int nSeed, int nSize) {
    int nC;
    int z;

    p[6] = (byte) (nSeed & 0xFF);
    p[7] = (byte) (nSeed >> 8 & 0xFF);

    z = ((nSeed ^ 0x0000731B) & 0x0000FFFF) | ((nSeed << 16 ^ 0XC57A0000) & 0XFFFF0000);
    nC = z;

    // With a length of 20, the counter starts at (20 & 0xFFFC) - 8 = 12, so the words at offsets
    // 8, 12 and 16 are processed. A length of 8 or less leaves the packet unchanged.
    for (int nInx = 8, nEncSize_Cnt = (nSize & 0xFFFC) - 8; nEncSize_Cnt > 0; nEncSize_Cnt -= 4) {
      int n;
      n = ((p[nInx + 3] << 24 & 0xFF000000) | (p[nInx + 2] << 16 & 0x00FF0000)
          | (p[nInx + 1] << 8 & 0x0000FF00) | (p[nInx] & 0x000000FF)) ^ nC;
      n = (n << 19 & 0xFFF80000) | (n >> 13 & 0x0007FFFF);

      z ^= n;
      p[nInx + 0] = (byte) (z & 0xFF);
      p[nInx + 1] = (byte) (z >> 8 & 0xFF);
      p[nInx + 2] = (byte) (z >> 16 & 0xFF);
      p[nInx + 3] = (byte) (z >> 24 & 0xFF);

      nInx += 4;
    }
  }

  public static void encodeData(byte p[]) {
    int nSeed;
    int nSize;
    nSize = p[1] << 8 & 0xFF00 | p[0] & 0x00FF;
    if ((nSize & 0x8000) == 0x8000) {
      nSeed = 0x7FFF & (rand.nextInt() + 1);
      encodeData(p, nSeed, nSize & 0x7FFF);
    }
  }

  // Decrypt-Variante
  private static void decodeData(byte p[], int nSeed, int nSize) {
    int nMaske;
    int z, y;

    int n = (nSize & 0xFFFC) - 8;
    nMaske = ((nSeed ^ 0x0000731B) & 0x0000FFFF) | ((nSeed << 16 ^ 0XC57A0000) & 0XFFFF0000);

    y = nMaske;
    for (int nInx = 8, nEncSize_Cnt = n; nEncSize_Cnt > 0; nEncSize_Cnt -= 4) {
      n = p[nInx + 3] << 24 & 0xFF000000 | p[nInx + 2] << 16 & 0x00FF0000
          | p[nInx + 1] << 8 & 0x0000FF00 | p[nInx] & 0x000000FF;
      // y holds the previous scrambled word, or the mask for the first word, which undoes the XOR
      // chain that encodeData builds in z.
      z = y ^ n;
      y = n;
      n = (z << 13 ^ nMaske) & 0xFFFFE000 | ((z >> 19 ^ nMaske) & 0x00001FFF);

      p[nInx + 0] = (byte) (n & 0xFF);
      p[nInx + 1] = (byte) (n >> 8 & 0xFF);
      p[nInx + 2] = (byte) (n >> 16 & 0xFF);
      p[nInx + 3] = (byte) (n >> 24 & 0xFF);

      nInx += 4;
    }
  }

  public static void decodeData(byte p[]) {
    int nSeed;
    int nSize;
    nSize = p[1] << 8 & 0xFF00 | p[0] & 0x00FF;
    nSeed = p[7] << 8 & 0xFF00 | p[6] & 0x00FF;

    if ((nSize & 0x8000) == 0x8000) {
      decodeData(p, nSeed, nSize & 0x7FFF);

      // Only decoding clears the flag bit, so a decoded packet no longer appears scrambled.
      p[1] &= 0x7F;
    }
  }
}
