/*
 * Serves client drive-mapping file requests against local storage. Each request method checks
 * access through the CDMContext policy, maps the client path with FileManipulator, and acts on a
 * File or an open IFileContext. It then passes status codes and data to a CDMVirtualDriver
 * builder, which returns the reply bytes. Open files and unfinished directory searches live in two
 * IntKeyMaps keyed by 16-bit handles from allocateHandle, and later calls such as readFile,
 * writeFile, findNext and closeFile find their state through those handles. Writes sent in a burst
 * are tracked per handle along with file names, so failures can be shown to the user on close or
 * by checkForBursts; setConnectValidFlags has to run before find replies are sized, because the
 * per-entry header length depends on the negotiated version and flags.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.DiacriticComposer;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import app.analytics2.TransferCounter;

import audio.FeatureFlags;

/**
 * One instance owns the handle maps, burst lists and tracked names below, while the two crc flags
 * and the message bundle are static and so are shared by every instance in the process.
 */
final class CDMFileSystemHandler {

  /**
   * Set by the first listDirectory call in the process; after that no instance fills its own
   * crcMappingTable again, and addCRC reads whatever that instance's table holds.
   */
  private static boolean			crcMappingTableInitialised	= false;

  /**
   * Becomes true once a listDirectory reply has carried the 256-byte mapping table with status 3;
   * later replies from any instance leave the table out.
   */
  private static boolean			crcMappingTableSent			= false;

  /**
   * Handles whose burst writes failed; only the first nrOfCurrentBurstErrors entries are live, and
   * addBurstError drops new handles once all 32 slots are used.
   */
  private int[] 					currentBurstErrors			= new int[32];

  /**
   * Status of the most recent listDirectory reply, one of the values 0 to 3 named by the CRC_
   * constants.
   */
  private int 					errorCode;

  private CDMUtils 				cdmUtils;

  private static final String TAG = "CDMFileSystemHandler";

  /**
   * Handles currently inside a burst write sequence, live up to nrOfCurrentBursts and capped at
   * 32.
   */
  private int[] 					currentBursts				= new int[32];

  private int 						nrOfCurrentBursts 			= 0;

  private int 						nrOfCurrentBurstErrors 		= 0;

  /**
   * Negotiated version stored by setConnectValidFlags; isUtf8Supported needs 7 or higher together
   * with flag bit 0x10 in validFlag.
   */
  private int 						cdmVersion;

  private int 						validFlag;

  /**
   * Open files by handle, holding IFileContext values that openFile and createOrOpenFile add and
   * that closeFile or closeAllFiles remove.
   */
  final IntKeyMap fileContexts 								= new IntKeyMap();

  /**
   * Unfinished directory searches by handle, holding FindContext values that findFirst adds and
   * that findNext drops when the listing ends, as does removeFindContext.
   */
  final IntKeyMap findContexts 								= new IntKeyMap();

  private final static byte 				WRITE = 0x04;

  private static final byte 				WRITE_IN_BURST 				= 26;

  /**
   * Maps each byte of an encoded name to the value that addCRC hashes; it is filled in
   * listDirectory.
   */
  private char[] 					crcMappingTable 			= new char[256];

  private static final int 				MAX_FILE_SIZE 				= 0x40;

  public static final int 				CDM_LONGFILE_NAMES 			= 0x01;

  FileManipulator 					fileManipulator;

  public static final int 				CDM_UTF8_CHARS 				= 0x08;

  private static final int 				CONNECT_VALID_UTF8 			= 0x010;

  public static final int 				CDM_ANSI_CHARS 				= 0x02;

  private final CDMContext 				cdmContext;

  private final SessionContext 			display;

  private static ResourceBundle 			engineMessages;

  private static final int 				ERROR_CONTEXT 				= 0xFFFF;

  private static final int 				HASH_MASK 					= 65535;

  private static final int 				MAX_TRACKED_FILES 			= 0x20;

  /**
   * TransferCounter per handle for files created through createOrOpenFile while the analytics flag
   * is on.
   */
  private Map<Integer, TransferCounter> 	fileDownloadMap 			= new HashMap<Integer, TransferCounter>();

  /**
   * Per-entry header size in find replies; getFileHeaderLength picks 13 when UTF-8 names are
   * negotiated and 12 otherwise.
   */
  private static final int 				LONGFINDSTRUCT_LENGTH 		= 0x0C;

  private static final int 				LONGFINDSTRUCT_V2_LENGTH 	= 0x0D;

  private static final int 				BUFFER_BLOCK 				= 512;

  private static final int 				CDM_MAX_PATH_LEN 			= 255;

  private static final int 				CDM_VERSION_5 				= 5;

  private static final int 				CDM_VERSION_7 				= 7;

  /**
   * These four values are the status byte of a listDirectory reply, written there into errorCode
   * as literals.
   */
  private static final int 				CRC_FAILURE 				= 0;

  private static final int 				CRC_TOO_MANY 				= 1;

  private static final int 				CRC_GOOD_DATA 				= 2;

  private static final int 				CRC_GOOD_DATA_PLUS_MAPPING_TABLE = 3;

  private static final int 				MAPPING_CODE 				= 0;

  /**
   * Fixed allowance that openFileWithData subtracts from the caller's size budget, together with
   * the open and attribute replies.
   */
  private int 						OPEN_PLUS_HEADER_LENGTH_MIN = 12;

  /**
   * Space left in front of the data read by openFileWithData, so that readFile can fill in its
   * reply header there.
   */
  private int 						OPEN_HEADER_LENGTH 			= 12;

  /**
   * Subtracted from the caller's budget before getAttributesWithEa lists a directory.
   */
  private int 						ATTRIBS_PLUS_HEADER_LENGTH_MIN = 16;

  /**
   * Handle-to-name pairs for files opened by the combined open calls, used only to name files in
   * burst error messages; at most 32 are held at a time.
   */
  private TrackedFileNames[] 		trackedFiles 				= new TrackedFileNames[32];

  CDMFileSystemHandler(CDMContext cdmContext, SessionContext
      display) {
    this.fileManipulator = new FileManipulator(cdmContext);
    this.cdmContext = cdmContext;
    this.display = display;
    // The bundle is static, so the first instance loads it and later instances reuse it.
    if (CDMFileSystemHandler.engineMessages == null) {
      CDMFileSystemHandler.engineMessages = EngineStrings.getBundle();
    }
    this.cdmUtils = new CDMUtils();
  }

  /**
   * Hashes a name to a nonzero 16-bit key. The name is encoded with the given charset, or the
   * platform default if that fails, and each byte goes through crcMappingTable. Groups of four
   * mapped bytes form a 32-bit word, which is added to a sequence value, reduced mod 63997 and
   * XORed into the result. Null or empty names give 0, and a computed 0 becomes 1, so 0 comes only
   * from a null or empty name.
   */
  private int addCRC(String paramString1, String paramString2) {
    int j;
    byte[] arrayOfByte;

    int i = 0;
    if ((paramString1 == null) || (paramString1.length() == 0)) {
      return i;
    }

    try {
      arrayOfByte = paramString1.getBytes(paramString2);
    } catch (Exception localException) {
      arrayOfByte = paramString1.getBytes();
    }
    int k = 0;
    long l1 = 1836311903L;
    long l2 = 1134903170L;

    j = 0;

    // Each 4-byte block of mapped characters is added to a running Fibonacci value, folded mod 63997
    while (j <= arrayOfByte.length - 4) {
      long l3 = this.crcMappingTable[ (arrayOfByte[j] & 0xFF) ]
          | this.crcMappingTable[ (arrayOfByte[(j + 1)] & 0xFF) ] << 8
          | this.crcMappingTable[ (arrayOfByte[(j + 2)] & 0xFF) ] << 16
          | this.crcMappingTable[ (arrayOfByte[(j + 3)] & 0xFF) ] << 24;

      j += 4;

      // Each step makes l1 the sum of the previous two values, kept to 32 bits, and that new sum,
      // not the old l1, is added to the block.
      long l4 = (l2 + l1) & 0xFFFFFFFFL;
      k ^= (int) (((l3 & 0xFFFFFFFFL) + l4 & 0xFFFFFFFFL) % 63997);
      l2 = l1;
      l1 = l4;
    }

    // One to three trailing bytes form a partial word in the low bytes and are mixed with the next
    // sequence value without advancing the pair. Example: a 6-byte name gives one full block and a
    // 2-byte tail.
    if (j < arrayOfByte.length) {
      long l5 = this.crcMappingTable[(arrayOfByte[j] & 0xFF)];
      j++;
      if (j < arrayOfByte.length) {
        l5 |= (long) ((this.crcMappingTable[(arrayOfByte[j] & 0xFF)] & 0xFF) << 8);
        if (++j < arrayOfByte.length) {
          l5 |= (long) ((this.crcMappingTable[(arrayOfByte[j] & 0xFF)] & 0xFF) << 16);
        }
      }
      k ^= (int) (((l5 & 0xFFFFFFFFL) + (l2 + l1 & 0xFFFFFFFFL) & 0xFFFFFFFFL) % 63997);
    }
    // Only the low 16 bits of the XOR result are kept.
    i = k & 0xFFFF;
    if (i == 0) {
      i = 1;
    }
    return i;
  }

  /**
   * Stores the object under a free 16-bit handle derived from its hash code and returns that
   * handle; callers send it to the peer and use it for later lookups.
   */
  static int allocateHandle(IntKeyMap paramIntKeyMap, Object paramObject) {
    int i = findFreeSlot(paramObject.hashCode() & 65535, paramIntKeyMap);
    paramIntKeyMap.put(i, paramObject);
    return i;
  }

  /**
   * Probes upward from the start key for an unused key, wrapping from 65535 to 0, so 65535 itself
   * is skipped during the probe. Returns 65535 when the search comes back round to the start,
   * which is also the handle these methods send when none was allocated. Example: start 100 with
   * 100 and 101 in use returns 102.
   */
  static int findFreeSlot(int paramInt, IntKeyMap paramIntKeyMap) {
    int j = paramInt;
    while (paramIntKeyMap.containsKey(j)) {
      j++;
      if (j == paramInt) {
        j = 65535;
        break;
      }
      if (j == 65535) {
        j = 0;
      }
    }
    return j;
  }

  /**
   * Lists the entries that pass CDMFileFilter in the parent directory of the resolved path and
   * sizes the first reply. paramInt2 is the index to start from, paramInt3 the byte budget and
   * paramInt4 the maximum entry count. Each entry costs getFileHeaderLength plus its long and
   * short name lengths. Without read access, or when listing throws SecurityException, the status
   * stays 1283; an unresolved path or a missing parent gives 776.
   */
  byte[] findFirst(int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString) {
    int j = 0;

    int k = 1283;
    int m = 65535;
    int n = 0;

    // Starts out empty, so the reply builder always gets an array even when the request fails
    // early.
    LongFindStruct[] arrayOfLongFindStruct = new LongFindStruct[0];
    if (this.cdmContext.canRead(paramString)) {
      String str = this.fileManipulator.resolvePath(paramString, false);
      if (str == null) {
        k = 776;
      } else {
        File localFile1 = this.fileManipulator.toFile(str);
        File localFile2 = localFile1.getParentFile();

        CDMFileFilter localCDMFileFilter = new CDMFileFilter(localFile1);
        if ((localFile2 == null) || (!localFile2.exists())) {
          k = 776;
        } else {
          boolean bool1 = false;
          try {
            File[] arrayOfFile = localFile2.listFiles(localCDMFileFilter);
            // listFiles returns null on an I/O error, and that case is treated as an empty
            // listing.
            if (arrayOfFile == null) {
              arrayOfFile = new File[0];
            }
            int i1 = 0;
            // With a prefix filter, the entries for . and .. go first, and i1 counts how many of
            // them were created.
            if (localCDMFileFilter.hasPrefix()) {
              i1 = 2;
            }
            arrayOfLongFindStruct = new LongFindStruct[arrayOfFile.length + i1];
            if (i1 > 0) {
              LongFindStruct localLongFindStruct = LongFindStruct.createNamed(new File("."), ".", this.fileManipulator);
              if (localLongFindStruct != null) {
                arrayOfLongFindStruct[n++] = localLongFindStruct;
                // paramInt2 moves past each dot entry, so paramInt2 - i1 below still indexes
                // arrayOfFile from the requested start. Example: start 0 with both dot entries
                // gives paramInt2 2 and i1 2, so the loop reads arrayOfFile[0] first.
                paramInt2++;
              } else {
                i1--;
              }
              localLongFindStruct = LongFindStruct.createNamed(new File(".."), "..", this.fileManipulator);
              if (localLongFindStruct != null) {
                arrayOfLongFindStruct[n++] = localLongFindStruct;
                paramInt2++;
              } else {
                i1--;
              }
            }
            for (; paramInt2 < arrayOfFile.length + i1; paramInt2++) {
              // Entries for which create returns null are skipped, so n can end up below the array
              // length and the tail stays null.
              LongFindStruct localLongFindStruct = LongFindStruct.create(arrayOfFile[(paramInt2 - i1)], this.fileManipulator);
              if (localLongFindStruct != null) {
                arrayOfLongFindStruct[(n++)] = localLongFindStruct;
              }
            }
            bool1 = true;
          }
          catch (SecurityException localSecurityException) {
          }
          if (bool1) {
            // set when the entries do not all fit into this reply
            boolean bool2 = false;
            int i3 = 0;
            // Counts entries until paramInt4 is reached or until the next entry would exceed the
            // byte budget; j collects the bytes used.
            for (; (i3 < n) && (i3 < paramInt4); i3++) {
              LongFindStruct localLongFindStruct = arrayOfLongFindStruct[i3];

              if (localLongFindStruct == null) {
                continue;
              }
              if (getFileHeaderLength() + j + localLongFindStruct.nameLength + localLongFindStruct.shortNameLength > paramInt3) {
                bool2 = true;
                break;
              }
              j += getFileHeaderLength() + localLongFindStruct.nameLength + localLongFindStruct.shortNameLength;
            }
            // Only running out of bytes keeps a search open, and that reply has status 0. Stopping
            // at the paramInt4 limit or at the end replies 4609 with no handle. nextIndex is
            // stored one-based as i3 + 1, and findNext subtracts 1 to resume at the first entry
            // that did not fit.
            if (bool2) {
              k = 0;
              FindContext localFindContext = new FindContext(i3 + 1, n, arrayOfLongFindStruct, localFile2);
              m = allocateHandle(this.findContexts, localFindContext);
            } else {
              k = 4609;
            }
            // n becomes the number of entries actually placed in this reply.
            n = i3;
          }
        }
      }
    }
    return CDMVirtualDriver.buildFindReply(paramInt1, k, m, j, n, arrayOfLongFindStruct, 0, true, this);
  }

  /**
   * Resumes a search that findFirst stored under handle paramInt2, reusing its already built entry
   * array. Starting at nextIndex - 1, it adds entries while they fit in the paramInt3 byte budget;
   * on overflow it saves the next index and replies status 0 with the same handle. Once the index
   * passes the entry count, or passes start plus paramInt4, the search is removed and the reply
   * has status 4609 and handle 65535. An unknown handle gives 1283 and a null entry array.
   */
  byte[] findNext(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int i = 0;
    int j = 0;
    int k = 0;
    int n;

    LongFindStruct[] arrayOfLongFindStruct = null;

    FindContext localFindContext = (FindContext)this.findContexts.get(paramInt2);
    if (localFindContext != null) {
      j = localFindContext.nextIndex - 1;
      arrayOfLongFindStruct = localFindContext.structs;
      int m = localFindContext.count;

      i = j;
      while (true) {
        if ((i >= m) || (i > j + paramInt4)) {
          this.findContexts.remove(paramInt2);
          paramInt2 = 65535;
          n = 4609;
          break;
        }
        LongFindStruct localLongFindStruct = arrayOfLongFindStruct[i];

        if (localLongFindStruct == null) {
          continue;
        }
        if (getFileHeaderLength() + k + localLongFindStruct.nameLength + localLongFindStruct.shortNameLength > paramInt3) {
          localFindContext.nextIndex = i + 1;
          n = 0;
          break;
        }
        k += getFileHeaderLength() + localLongFindStruct.nameLength + localLongFindStruct.shortNameLength;
        i++;
      }
    } else {
      n = 1283;
    }
    // j and i give the builder the range of entries that belong to this reply.
    return CDMVirtualDriver.buildFindReply(paramInt1, n, paramInt2, k, i, arrayOfLongFindStruct, j, false, this);
  }

  /**
   * Replies with the size, modified time and an attribute mask for a path: bit 1 when storage is
   * not writable, 16 for a directory, 2 when hidden. Example: a hidden directory that cannot be
   * written gives 1 | 16 | 2 = 19. Status is 1283 without read access, 776 when the path does not
   * resolve and 520 when it does not exist.
   */
  byte[] getFileAttributes(int paramInt, String paramString) {
    int i = 0;
    int j = 0;
    int k = 0;
    long l = 0L;

    boolean bool = this.cdmContext.canRead(paramString);
    String str = this.fileManipulator.resolvePath(paramString, false);
    if (!bool) {
      j = 1283;
    } else {
      if (str == null) {
        j = 776;
      } else {
        File localFile = this.fileManipulator.toFile(str);
        if (localFile.exists()) {
          // The length is cast to int, so only its low 32 bits are sent.
          i = (int)localFile.length();
          k = this.cdmUtils.canWrite(str) ? 0 : 1;

          if (localFile.isDirectory()) {
            k |= 16;
          }
          if (localFile.isHidden()) {
            k |= 2;
          }
          l = this.fileManipulator.getLastModified(localFile);
        } else {
          j = 520;
        }
      }
    }
    return CDMVirtualDriver.buildQueryVolumePacket(paramInt, j, i, k, l);
  }

  /**
   * Adds a name-key listing to the attribute reply when the file was not found. The status is read
   * back from bytes 2 and 3 of that reply in little-endian order, and the listing is built only
   * for status 520 with paramInt3 nonzero and a positive prefix length paramInt2.
   */
  byte[] getAttributesWithEa(int paramInt1, String paramString1, int paramInt2, int paramInt3, int paramInt4, String paramString2) {
    byte[] arrayOfByte1 = getFileAttributes(paramInt1, paramString1);
    int i = ((arrayOfByte1[2] & 0xFF) | (arrayOfByte1[3] & 0xFF) << 8);

    // The directory listed is the first paramInt2 characters of the path, clamped by pathPrefix.
    String str = pathPrefix(paramString1, paramInt2);

    byte[] arrayOfByte2 = null;
    if ((i == 520) && (paramInt3 != 0) && (paramInt2 > 0)) {
      // The listing budget is paramInt4 minus the fixed allowance of 16.
      arrayOfByte2 = listDirectory(str, paramInt4 - ATTRIBS_PLUS_HEADER_LENGTH_MIN, paramString2);
    }

    return CDMVirtualDriver.concatOptionalPacket(arrayOfByte1, 
        arrayOfByte2);
  }

  /**
   * Looks up the open file by handle and replies with its modified time; an unknown handle gives
   * 1283, and a file removed since it was opened gives 520.
   */
  byte[] getFileTime(int paramInt1, int paramInt2) {

    int i = 0;
    long l = 0L;

    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);

    if (localIFileContext == null) {
      i = 1283;
    } else if (localIFileContext.getFile().exists()) {
      l = localIFileContext.getModifiedTime(this.fileManipulator);
    } else {
      i = 520;
    }
    return CDMVirtualDriver.buildSetTimesPacket(paramInt1, i, paramInt2, l);
  }

  /**
   * Opens an existing regular file under a new handle. Bit 0x1 or 0x2 of paramInt2 asks for write
   * access, which then needs write permission from both the CDMContext policy and the storage;
   * read access needs read permission. paramBoolean together with bit 0x10 is refused with 1283
   * before the file is checked. Status is 776 when the path does not resolve, 520 when the file is
   * missing, and 1283 for denied access or a target that is not a regular file.
   */
  byte[] openFile(int paramInt1, int paramInt2, String paramString, boolean paramBoolean, Context 
      paramContext) {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 65535;
    int n = 0;

    if (((paramInt2 & 0x1) == 1) || ((paramInt2 & 0x2) == 2)) {
      k = 1;
    }

    if (((k == 1) && (this.cdmContext.canWrite(paramString)))
        || ((k == 0) && (this.cdmContext.canRead(paramString)))) {
      String str = this.fileManipulator.resolvePath(paramString, true);
      if (str == null) {
        n = 776;
      } else {
        CDMUtils.StorageType localStorageType = this.cdmUtils.getStorageType(str);
        File 	localFile = this.fileManipulator.toFile(str);

        if ((paramBoolean) && ((paramInt2 & 0x10) == 16)) {
          return CDMVirtualDriver.buildFileInfoPacket(paramInt1, 
              1283, 65535);
        }

        j = this.cdmUtils.canRead(str) ? 1 : 0;
        i = this.cdmUtils.canWrite(str) ? 1 : 0;
        if (!localFile.exists()) {
          n = 520;
        } else if (((k == 0) || (i != 0)) && (j != 0) && (localFile
            .isFile())) {
          try {
            // The handle is registered before initializeIOStreams runs, so when stream setup
            // throws IOException the reply carries 65294 together with that handle.
            IFileContext localIFileContext = FileContextFactory.create(localFile, k == 1, 
                localStorageType);
            m = allocateHandle(this.fileContexts, localIFileContext);
            localIFileContext.initializeIOStreams(this.cdmUtils.getExternalUri(str), paramContext);
          } catch (IOException localIOException) {
        	  n = 65294;
          } catch (SecurityException localSecurityException) {
        	  n = 1283;
          }
        } else {
          n = 1283;
        }
      }
    } else {
      n = 1283;
    }
    return CDMVirtualDriver.buildFileInfoPacket(paramInt1, n, m);
  }

  /**
   * Combines openFile, getFileAttributes and either a name-key listing or the file's first bytes
   * into one multi-part reply. A 520 result lists the directory given by the first paramInt3
   * characters when paramInt4 is nonzero. A successful open with paramInt5 nonzero reads from
   * offset 0.
   */
  byte[] openFileWithData(int paramInt1, int paramInt2, String paramString1, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean, int paramInt6, String paramString2, Context 
      paramContext) {
    byte[] arrayOfByte1 = 
        openFile(paramInt1, paramInt2, paramString1, 
            paramBoolean, paramContext);

    // The open reply holds the handle in bytes 2 to 3 and the status in bytes 4 to 5, both
    // little-endian.
    int i = (arrayOfByte1[2] & 0xFF) | (arrayOfByte1[3] & 0xFF) << 8;
    int j = (arrayOfByte1[4] & 0xFF) | (arrayOfByte1[5] & 0xFF) << 8;

    // A successful open may reuse a handle, so any burst state left under it is cleared and the
    // new name is recorded for error messages.
    if (j == 0) {
      removeBurst(i);
      removeBurstError(i);
      trackFileName(i, paramString1);
    }

    byte[] arrayOfByte2 = getFileAttributes(paramInt1, paramString1);
    // The listing budget is paramInt6 minus the 12-byte allowance and minus the lengths of the two
    // replies already built.
    int k = paramInt6 - (this.OPEN_PLUS_HEADER_LENGTH_MIN + arrayOfByte1.length + arrayOfByte2.length);
    String str = pathPrefix(paramString1, paramInt3);

    byte[] arrayOfByte3 = null;
    byte[] arrayOfByte4 = null;

    if (j == 520) {
      if ((paramInt4 != 0) && (paramInt3 > 0)) {
        arrayOfByte3 = listDirectory(str, k, paramString2);
      }
    } else if ((j == 0) && 
        (paramInt5 != 0)) {
      // The data length is paramInt6 clamped to the file length, not the reduced budget k.
      // Example: paramInt6 4096 with a 1000-byte file reads 1000 bytes into a 1012-byte buffer.
      int readLength = Math.max(0, paramInt6);
      IFileContext openedContext = (IFileContext)this.fileContexts.get(i);
      if (openedContext != null) {
        readLength = (int) Math.min((long) readLength, Math.max(0L, openedContext.getFile().length()));
      }
      byte[] arrayOfByte5 = new byte[readLength + this.OPEN_HEADER_LENGTH];
      // readFile returns the header length plus the bytes read, so the copy below trims unused
      // buffer space when fewer bytes arrive.
      int m = 
          readFile(paramInt1, i, 0L, readLength, arrayOfByte5, this.OPEN_HEADER_LENGTH);

      arrayOfByte4 = new byte[m];
      System.arraycopy(arrayOfByte5, 0, arrayOfByte4, 0, m);
    }

    return CDMVirtualDriver.concatMultiPartPacket(arrayOfByte1, 
        arrayOfByte2, arrayOfByte3, arrayOfByte4);
  }

  /**
   * Returns the first length characters, clamped to the string: "abc" with 5 gives "abc", and with
   * -1 gives the empty string.
   */
  private static String pathPrefix(String path, int length) {
    return path.substring(0, Math.max(0, Math.min(length, path.length())));
  }

  /**
   * Reads up to paramInt4 bytes at file offset paramInt3 into the caller's buffer, starting at
   * paramInt5, and fills the reply header in front of them. Returns paramInt5 plus the bytes read,
   * so a failed read still returns a header-sized packet with count 0. Status is 1283 for an
   * unknown handle, 520 when the file is gone and 65294 for other I/O errors, and the modified
   * time is reported even after a failed read.
   */
  int readFile(int paramInt1, int paramInt2, long paramInt3, int paramInt4, byte[] paramArrayOfByte, int paramInt5) {
    int i = 0;
    int k = 0;
    long l = 0L;

    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);

    if (localIFileContext == null) {
      k = 1283;
    } else {
      try {
        i = localIFileContext.readBytesFromFile(paramArrayOfByte, paramInt5, paramInt3, paramInt4);
      } catch (FileNotFoundException localFileNotFoundException) {
        k = 520;
      } catch (IOException localIOException) {
        k = 65294;
      }
      l = localIFileContext.getModifiedTime(this.fileManipulator);
    }
    CDMVirtualDriver.fillSizedPacket(paramArrayOfByte, paramInt1, paramInt2, k, i, l);
    return i + paramInt5;
  }

  /**
   * Both names need write permission, otherwise the status is 1283. The source is resolved with
   * true and the target with false, and if either fails the status is 776. The source must exist
   * and the target must not, otherwise 20492; a rename that returns false gives 7438, and a
   * SecurityException leaves 1283.
   */
  byte[] renameFile(int paramInt, String paramString1, String paramString2) {
    boolean bool1 = this.cdmContext.canWrite(paramString1);
    boolean bool2 = this.cdmContext.canWrite(paramString2);
    int i = 0;
    if (bool1 && bool2) {
      i = 1;
    }

    String str1 = this.fileManipulator.resolvePath(paramString1, true);
    String str2 = this.fileManipulator.resolvePath(paramString2, false);

    int j = 1283;
    if (i != 0) {
      if ((str1 == null) || (str2 == null)) {
        j = 776;
      } else {
        File localFile1 = this.fileManipulator.toFile(str1);
        File localFile2 = this.fileManipulator.toFile(str2);

        if ((!localFile1.exists()) || (localFile2.exists())) {
          j = 20492;
        } else try {
          j = !this.cdmUtils.renameFile(str1, str2) ? 7438 : 0;
        }
        catch (SecurityException localSecurityException) {
        }
      }
    }
    return CDMVirtualDriver.buildRenameFileReply(paramInt, j);
  }

  /**
   * Accepts the request and replies status 0 without changing any attribute.
   */
  byte[] setFileAttributes(int paramInt1, String paramString, int paramInt2) {
    return CDMVirtualDriver.buildCloseDirPacket(paramInt1, 0);
  }

  /**
   * Replies status 0 for the handle without locking anything.
   */
  byte[] lockRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    return CDMVirtualDriver.buildChangeAttrPacket(paramInt1, paramInt2, 0);
  }

  /**
   * Drops each listed handle from the burst list without reporting any error.
   */
  void clearBursts(int[] paramArrayOfInt) {
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      removeBurst(paramArrayOfInt[i]);
    }
  }

  /**
   * Checks the path the same way the other calls do, reads removability from CDMContext and
   * replies with the drive path for the path's drive. A paramInt3 of 5 or above selects the
   * extended reply, which also receives paramArrayOfByte; lower values use the short reply with
   * the removable flag.
   */
  byte[] getVolumeInfo(int paramInt1, int paramInt2, String paramString, int paramInt3, byte[] paramArrayOfByte) {
    int j = 0;

    boolean bool = false;

    boolean bool1 = this.cdmContext.canRead(paramString);
    String str1 = this.fileManipulator.resolvePath(paramString, false);
    if (!bool1) {
      j = 1283;
    } else {
      if (str1 == null) {
        j = 776;
      } else {
        File localFile = this.fileManipulator.toFile(str1);
        bool = this.cdmContext.isPathRemovable(paramString);
        if (!localFile.exists()) {
          j = 776;
        }
      }
    }

    // The drive path is looked up even when the checks above failed, so it goes out with every
    // status.
    String str = this.cdmContext
        .getDrivePath(this.cdmContext.getDriveFromPath(paramString));

    return paramInt3 >= 5 ? CDMVirtualDriver.generateVolumeInfo3Reply(paramInt1, j, paramArrayOfByte, str) : CDMVirtualDriver.buildVolumeInfoReply(paramInt1, j, bool, str);
  }

  /**
   * Writes paramArrayOfByte at offset paramInt3 to an open file. A paramByte of 4, the value of
   * WRITE, ends burst tracking for the handle, and any other value, such as 26 (WRITE_IN_BURST),
   * adds it. Status is 1283 for an unknown or read-only handle or a target that is not a regular
   * file, 520 when the file is gone, and otherwise the result of write.
   */
  byte[] writeFile(int paramInt1, int paramInt2, long paramInt3, int paramInt4, byte[] paramArrayOfByte, byte paramByte) {
    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);
    if (paramByte == 4) {
      removeBurst(paramInt2);
    }
    else {
      addBurst(paramInt2);
    }

    int i = 1283;

    if ((localIFileContext != null) && (localIFileContext.isWritable())) {
      if (!localIFileContext.getFile().exists()) {
        i = 520;
      } else if (localIFileContext.getFile().isFile())
      {
        String str = localIFileContext.getFile().getPath();

        localIFileContext.resetModifiedTime();
        i = localIFileContext.write(paramArrayOfByte, paramInt3, str);
      }

    }

    // Any failure reports zero bytes written.
    if (i != 0) {
      paramInt4 = 0;
    }

    // Only failures inside a burst are recorded, and closeFile later reports them through
    // reportDiskWriteError.
    if ((i != 0) && (paramByte == 26)) {
      addBurstError(paramInt2);
    }

    return CDMVirtualDriver.buildRequestPacket(paramInt1, paramInt2, i, 
        paramInt4, paramByte);
  }

  /**
   * Forgets the TransferCounter kept for a handle; HashMap.remove ignores handles that have none.
   */
  void removeFileDownload(int paramInt) {
    this.fileDownloadMap.remove(Integer.valueOf(paramInt));
  }

  /**
   * Clears only the first tracked-name slot that holds this handle.
   */
  void removeTrackedFile(int paramInt) {
    for (int i = 0; i < 32; i++) {
      if ((this.trackedFiles[i] != null) && 
          (this.trackedFiles[i].handle == paramInt)) {
        this.trackedFiles[i] = null;
        break;
      }
    }
  }

  /**
   * Null fails. A removable path passes without touching the file system, and any other path must
   * be an existing directory.
   */
  boolean isPathValid(String paramString, boolean paramBoolean) {
    if (paramString == null) {
      LogFacade.logDebug("testPathValid", "returning false due to null");
      return false;
    }

    if (paramBoolean) {
      LogFacade.logDebug("testPathValid", "returning true due to removable");
      return true;
    }

    File localFile = new File(paramString);
    if (!localFile.isDirectory()) {
      LogFacade.logDebug("testPathValid", "returning false due to directory");
      return false;
    }
    return true;
  }

  /**
   * Builds the key for one directory entry, cutting names to 255 characters first. A name that
   * FileManipulator counts as short gets a 2-byte key holding its addCRC value. Any other name
   * gets 4 bytes: the CRC of the long name followed by the CRC of its generated short name, both
   * little-endian.
   */
  byte[] buildNameKey(String paramString1, String paramString2) {
    byte[] arrayOfByte = null;

    if (paramString1.length() > 255) {
      paramString1 = paramString1.substring(0, 255);
    }

    if (this.fileManipulator.isShortName(paramString1, paramString2)) {
      arrayOfByte = new byte[2];
      LittleEndianUtils.writeInt16At(arrayOfByte, 0, addCRC(paramString1, paramString2));
    }
    else {
      arrayOfByte = new byte[4];

      // writeInt16At returns the offset just after the value, which becomes the position of the
      // second CRC.
      int i = LittleEndianUtils.writeInt16At(arrayOfByte, 0, addCRC(paramString1, paramString2));
      String str1 = this.fileManipulator.toShortName(null, paramString1, paramString2);
      LittleEndianUtils.writeInt16At(arrayOfByte, i, addCRC(str1, 
          paramString2));
    }

    return arrayOfByte;
  }

  /**
   * Records the name in the first free slot; when all 32 slots are taken, the name is dropped and
   * the handle goes unnamed in error messages.
   */
  void trackFileName(int paramInt, String paramString) {
    for (int i = 0; i < 32; i++) {
      if (this.trackedFiles[i] == null) {
        this.trackedFiles[i] = new TrackedFileNames(paramInt, 
            paramString);
        break;
      }
    }
  }

  /**
   * Reports every handle still marked as being in a burst as a write error, then empties the list;
   * handles with no tracked name add nothing to the message.
   */
  public void checkForBursts() {
    if (this.nrOfCurrentBursts > 0) {
      showBurstError("CONNECTION_WRITE_ERROR", this.nrOfCurrentBursts, this.currentBursts);
    }

    this.nrOfCurrentBursts = 0;
  }

  /**
   * createNewFile returns false when the file already exists, and that case is logged rather than
   * thrown.
   */
  protected void createFile(File paramFile) throws IOException {
    if (!paramFile.createNewFile())
      LogFacade.logError(TAG, "Creating file failed : Named file already exists!");
  }

  /**
   * Does nothing unless the handle is in the burst-error list; when it is, the error is shown once
   * and the handle is removed so it is not shown again.
   */
  void reportDiskWriteError(int paramInt) {
    for (int i = 0; i < this.nrOfCurrentBurstErrors; i++) {
      if (this.currentBurstErrors[i] == paramInt) {
        showBurstError("DISK_WRITE_ERROR", 1, this.currentBurstErrors);

        removeBurstError(paramInt);

        break;
      }
    }
  }

  /**
   * Closes each open file, ignoring close failures, then empties the handle map; burst lists,
   * tracked names and find contexts are left as they are.
   */
  void closeAllFiles() {
    Enumeration localEnumeration = this.fileContexts.elements();
    while (localEnumeration.hasMoreElements()) {
      IFileContext 		localIFileContext = (IFileContext)localEnumeration.nextElement();
      try {
        localIFileContext.close();
      }
      catch (IOException localIOException) {
      }
    }
    this.fileContexts.clear();
  }

  /**
   * Builds a message from the bundle text for paramString, followed by the tracked names of the
   * first paramInt handles in paramArrayOfInt, one per line. It logs the message through the
   * session channel under a title formatted from CDM_ACCESS_TITLE and CDM_TITLE_WRITE.
   */
  void showBurstError(String paramString, int paramInt, int[] paramArrayOfInt) {
    String str1 = CDMFileSystemHandler.engineMessages.getString(paramString);

    String str3 = 
        MessageFormat.format(CDMFileSystemHandler.
            engineMessages.getString("CDM_ACCESS_TITLE"), 
            new Object[] { CDMFileSystemHandler.engineMessages
                .getString("CDM_TITLE_WRITE") });

    String str2 = "";

    for (int i = 0; i < paramInt; i++) {
      int j = paramArrayOfInt[i];
      for (int k = 0; k < 32; k++) {
        if ((this.trackedFiles[k] != null) && 
            (this.trackedFiles[k].handle == j)) {
          str2 = str2 + this.trackedFiles[k].name + "\n";
          break;
        }
      }
    }
    String str4 = str1 + str2;
    this.display.channel.logEvent(str3, str4);
  }

  /**
   * Builds a reply of name keys for the entries of a directory: byte 0 is the status, byte 1 is 0,
   * bytes 2 to 3 hold the payload length, and the payload follows. The first reply in the process
   * that has entries starts its payload with the 256-byte mapping table and has status 3; later
   * replies have status 2. A missing, unlistable or empty directory gives status 0, and running
   * out of space gives 1; neither sends a payload. paramInt is the total size allowed, of which 4
   * bytes go to the header.
   */
  byte[] listDirectory(String paramString1, int paramInt, String paramString2) {
    String str = this.fileManipulator.resolvePath(paramString1, false);

    int j = paramInt - 4;
    int k = 256;
    // The buffer holds at least 256 bytes, so the table always fits even when the budget is
    // smaller.
    byte[] arrayOfByte1 = new byte[Math.max(j, k)];
    int n;
    if (!crcMappingTableInitialised) {
      // Byte 0 maps to 0, bytes 1 to 127 map by their low five bits, so upper and lower case
      // letters match, and all bytes from 128 up share one value. Example: 'A' (65) and 'a' (97)
      // both have low bits 1 and map to 7 * 2 = 14.
      for (n = 0; n < 256; n++) {
        if (n == 0) {
          this.crcMappingTable[n] = '\000';
        } else if (n < 128) {
          this.crcMappingTable[n] = (char)(7 * ((n & 0x1F) + 1));
        }
        else {
          this.crcMappingTable[n] = 'ç';
        }

      }

      crcMappingTableInitialised = true;
    }
    byte[] arrayOfByte2 = new byte[k];
    for (n = 0; n < k; n++) {
      arrayOfByte2[n] = ((byte)this.crcMappingTable[n]);
    }

    // The mapping table is only sent along with the first reply
    if (!crcMappingTableSent) {
      System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0, k);
      this.errorCode = 3;
    } else {
      this.errorCode = 2;
      // Without the table, the keys start at offset 0.
      k = 0;
    }
    File localFile = new File(str);
    if ((!localFile.exists()) || (!localFile.isDirectory())) {
      this.errorCode = 0;
    } else {
      String[] arrayOfString = localFile.list();
      if ((arrayOfString == null) || (arrayOfString.length == 0)) {
        this.errorCode = 0;
      } else {
        for (n = 0; n < arrayOfString.length; n++) {
          String str1 = arrayOfString[n];
          if (PlatformUtils.isChromebook()) {
            str1 = DiacriticComposer.composeDiacritics(arrayOfString[n]);
          }
          byte[] arrayOfByte3 = buildNameKey(str1, 
              paramString2);
          // A key is added only while it stays under the budget; the first key that does not fit
          // ends the loop by setting n to the end and sets status 1.
          if (arrayOfByte3.length + k < j) {
            System.arraycopy(arrayOfByte3, 0, arrayOfByte1, k, 
                arrayOfByte3.length);
            k += arrayOfByte3.length;
          } else {
            n = arrayOfString.length;
            this.errorCode = 1;
          }
        }
      }
    }
    // The table counts as sent only for status 3. After status 0 or 1 the payload is discarded, so
    // the table is offered again on the next call.
    if (this.errorCode == 3) {
      crcMappingTableSent = true;
    }
    else if ((this.errorCode == 0) || (this.errorCode == 1)) {
      k = 0;
    }
    byte[] arrayOfByte4 = new byte[4 + k];
    arrayOfByte4[0] = ((byte)this.errorCode);
    arrayOfByte4[1] = 0;
    LittleEndianUtils.writeInt16At(arrayOfByte4, 2, k);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte4, 4, k);
    return arrayOfByte4;
  }

  /**
   * Returns null for handles that have no counter.
   */
  TransferCounter getFileDownload(int paramInt) {
    return this.fileDownloadMap.get(paramInt);
  }

  /**
   * UTF-8 names need version 7 or later and connect flag bit 0x10, which is the value of
   * CONNECT_VALID_UTF8.
   */
  public Boolean isUtf8Supported() {
    return Boolean.valueOf((this.cdmVersion >= 7) && ((this.validFlag & 0x10) != 0));
  }

  int getFileHeaderLength() {
    return isUtf8Supported().booleanValue() ? LONGFINDSTRUCT_V2_LENGTH : LONGFINDSTRUCT_LENGTH;
  }

  /**
   * Adds a handle once; duplicates are ignored, and new handles are dropped once 32 are held.
   */
  void addBurst(int paramInt) {
    for (int i = 0; i < this.nrOfCurrentBursts; i++) {
      if (this.currentBursts[i] == paramInt) {
        return;
      }
    }

    if (this.nrOfCurrentBursts < 32)
      this.currentBursts[(this.nrOfCurrentBursts++)] = paramInt;
  }

  /**
   * Follows the same rules as addBurst, for the burst-error list.
   */
  void addBurstError(int paramInt)
  {
    for (int i = 0; i < this.nrOfCurrentBurstErrors; i++) {
      if (this.currentBurstErrors[i] == paramInt) {
        return;
      }
    }

    if (this.nrOfCurrentBurstErrors < 32)
      this.currentBurstErrors[(this.nrOfCurrentBurstErrors++)] = paramInt;
  }

  /**
   * Removes the first match by shifting each later entry one place left. Example: removing 5 from
   * [5, 7, 9] leaves [7, 9] with the count at 2.
   */
  void removeBurst(int paramInt)
  {
    for (int i = 0; i < this.nrOfCurrentBursts; i++)
      if (this.currentBursts[i] == paramInt) {
        for (int j = i + 1; j < this.nrOfCurrentBursts; j++) {
          this.currentBursts[i] = this.currentBursts[j];
          i = j;
        }
        this.nrOfCurrentBursts -= 1;
        return;
      }
  }

  /**
   * Uses the same shifting removal as removeBurst, for the burst-error list.
   */
  void removeBurstError(int paramInt)
  {
    for (int i = 0; i < this.nrOfCurrentBurstErrors; i++)
      if (this.currentBurstErrors[i] == paramInt) {
        for (int j = i + 1; j < this.nrOfCurrentBurstErrors; j++) {
          this.currentBurstErrors[i] = this.currentBurstErrors[j];
          i = j;
        }
        this.nrOfCurrentBurstErrors -= 1;
        return;
      }
  }

  /**
   * Reports a pending burst write error before the tracked name is removed, because the message
   * needs that name. It then drops the handle from the burst list and the tracked names, closes
   * the file, and removes the handle even when close fails. A reply is built only when
   * paramBoolean is true; otherwise null is returned.
   */
  byte[] closeFile(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    reportDiskWriteError(paramInt2);

    removeBurst(paramInt2);

    removeTrackedFile(paramInt2);

    byte[] arrayOfByte = null;

    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);

    if (localIFileContext != null) {
      try {
        localIFileContext.close();
      } catch (IOException localIOException) {
        LogFacade.logError(TAG, LogFacade.describeThrowable(localIOException));
      }
    }
    this.fileContexts.remove(paramInt2);

    if (paramBoolean) {
      arrayOfByte = CDMVirtualDriver.buildFindFirstPacket(paramInt1, paramInt2);
    }

    return arrayOfByte;
  }

  /**
   * Reads like readFile, but only when the open file's modified time is later than the time given
   * by paramInt6 and paramInt7, combined as (paramInt6 << 16) + paramInt7; for example, 1 and 5
   * give 65541. fillDirectoryPacket records whether data was included. The status starts at 65294,
   * so an IOException keeps it, while an unchanged file returns status 0 with no data.
   */
  int readFileIfModified(int paramInt1, int paramInt2, long paramInt3, int paramInt4, long paramInt5, int paramInt6, int paramInt7, byte[] paramArrayOfByte, int paramInt8)
  {
    boolean bool = false;
    long l1 = 0L;
    int i = 0;
    int j = 0;
    long l2 = (paramInt6 << 16) + paramInt7;

    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);

    if (localIFileContext == null) {
      i = 1283;
    } else {
      l1 = localIFileContext.getModifiedTime(this.fileManipulator);
      bool = l1 > l2;
      i = 65294;
      try {
        if (bool) {
          j = localIFileContext.readBytesFromFile(paramArrayOfByte, paramInt8, paramInt3, paramInt4);
        }

        i = 0;
      }
      catch (FileNotFoundException localFileNotFoundException) {
        i = 520;
      } catch (IOException localIOException) {
      }
    }
    CDMVirtualDriver.fillSizedPacket(paramArrayOfByte, paramInt1, paramInt2, i, j, l1);

    CDMVirtualDriver.fillDirectoryPacket(paramArrayOfByte, bool);
    return paramInt8 + j;
  }

  /**
   * Opens or creates a file according to a disposition and returns the open reply with its handle
   * and status. Bit 0x1 or 0x2 of paramInt2 asks for write access. paramInt3 is checked in this
   * order: 0x1 with 0x4 replaces the file, 0x1 with 0x2 opens or creates, 0x1 alone creates only a
   * new file, and 0x2 alone opens only an existing one. The branches decide whether an existing
   * file is opened (k) or a new one created (m), and only after that is an IFileContext built and
   * registered.
   */
  byte[] createOrOpenFile(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, String paramString, Context 
      paramContext)
  {
    byte[] arrayOfByte = null;
    int i = 0;
    int j = 65535;
    String 	str1 = this.fileManipulator.resolvePath(paramString, false);
    if (str1 == null) {
      i = 1283;
    } else {
      CDMUtils.StorageType localStorageType = this.cdmUtils.getStorageType(str1);
      File	localFile = this.fileManipulator.toFile(str1);

      // k: open the existing file, m: create a new file
      int k = 1;
      int m = 0;

      // bool1 means the caller asks for write access, and bool2 means the file exists now.
      boolean bool1 = ((paramInt2 & 0x1) == 1) || ((paramInt2 & 0x2) == 2);
      boolean bool2 = localFile.exists();
      int i1 = paramInt3 & 0x3;
      int i2 = paramInt3 & 0x5;

      // set when the disposition needs write access
      boolean bool3;
      // Open-or-create needs write access when the file must be created or when write access is
      // asked for; replace and the plain create-new value 1 always need it. Example: paramInt3 3
      // on a missing file with read-only access still requires write permission.
      if (i1 == 3) {
        bool3 = !bool2 | bool1;
      } else {
        bool3 = bool1;
      }
      if ((i2 == 5) || (paramInt3 == 1)) {
        bool3 = true;
      }
      // bool4 means policy allows writing, bool5 means the needed access is allowed, and bool6
      // means the storage location is writable as well.
      boolean bool4 = bool3 && this.cdmContext.canWrite(paramString);
      boolean bool5 = bool4 || (!bool3 && this.cdmContext.canRead(paramString));
      boolean bool6 = bool4 && this.cdmUtils.canWrite(str1);

      if (!bool5) {
        i = 1283;
        k = 0;
      } else if (bool2 && (this.fileManipulator.resolvePath(paramString, true) == null)) {
        i = 776;
        k = 0;
      } else if (i2 == 5) {
        k = 0;
        if (bool4 && bool6) {
          if (bool2) {
            try {
              // Replace deletes the existing file and then creates it anew; a failed delete gives
              // 1283 and nothing is opened.
              if (localFile.delete()) {
                i = 0;
                m = 1;
              } else {
                i = 1283;
              }
            } catch (SecurityException localSecurityException) {
              i = 1283;
            }
          } else {
            i = 0;
            m = 1;
          }
        } else {
          i = 1283;
        }
      } else if (i1 == 3) {
        if (!bool2) {
          k = 0;
          if (bool4) {
            m = 1;
            i = 0;
          } else {
            i = 1283;
          }
        } else if (!bool3 || bool6) {
          i = 0;
        } else {
          k = 0;
          i = 1283;
        }
      } else if ((paramInt3 & 0x2) != 2) {
        k = 0;
        if ((paramInt3 & 0x1) != 1) {
          i = 0;
        } else if (bool2) {
          i = 20492;
        } else if (bool4) {
          m = 1;
          i = 0;
        } else {
          i = 1283;
        }
      } else {
        if (!bool2) {
          k = 0;
          i = 520;
        } else if (!bool3 || bool6) {
          i = 0;
        } else {
          k = 0;
          i = 1283;
        }
      }

      // A decision that neither opens nor creates never succeeds: a status of 0 from the branches
      // above becomes 65294, and the handle stays 65535.
      if ((m == 0) && (k == 0)) {
        if (i == 0) {
          i = 65294;
        }
        j = 65535;
      } else {
        try {
          IFileContext localIFileContext = 
              FileContextFactory.create(localFile, bool1, localStorageType);
          // Only a newly created file gets a Uri from createFile; an existing file passes null to
          // initializeIOStreams.
          Uri localUri = m != 0 ? localIFileContext.createFile(str1) : null;

          // The handle is registered before stream setup, so a failure there reports its status
          // together with that handle.
          j = allocateHandle(this.fileContexts, localIFileContext);
          localIFileContext.initializeIOStreams(localUri, paramContext);
        } catch (FileNotFoundException localFileNotFoundException) {
          i = 520;
        } catch (SyncFailedException localSyncFailedException) {
          i = 7438;
        } catch (IOException localIOException2) {
          i = 65294;
        } catch (SecurityException localSecurityException2) {
          i = 1283;
        }
      }
      // Only successful creations are counted, and only while the analytics flag is on; the
      // counter is keyed by the new handle.
      if ((m != 0) && (i == 0) && 
          (FeatureFlags.getInstance().isEnabled("rfandroid_analytics_ws", 
              Boolean.TRUE))) {
        this.fileDownloadMap.put(j, new TransferCounter(localFile.getName(), str1));
      }
    }

    arrayOfByte = CDMVirtualDriver.buildOpenRequest(paramInt1, j, i);
    return arrayOfByte;
  }

  /**
   * Creates one directory after a write-permission check. Status is 776 when the path does not
   * resolve, 20492 when it already exists, 7438 when creation fails, and 1283 for denied access or
   * a SecurityException.
   */
  byte[] createDirectory(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, String paramString) {
    int i = 1283;

    boolean bool = this.cdmContext.canWrite(paramString);
    String str = this.fileManipulator.resolvePath(paramString, false);
    if (bool) {
      if (str == null) {
        i = 776;
      } else {
        File localFile = this.fileManipulator.toFile(str);
        try {
          if (localFile.exists()) {
            i = 20492;
          } else {
            i = !this.cdmUtils.createDirectory(str) ? 7438 : 0;
          }
        } catch (SecurityException localSecurityException) {
          i = 1283;
        }
      }
    }

    return CDMVirtualDriver.buildReadDirPacket(paramInt1, i);
  }

  /**
   * Runs createOrOpenFile; on success it clears stale burst state for the handle and records its
   * name, then appends the path's attribute reply. The handle is masked to 16 bits, and the status
   * is read from bytes 4 to 5.
   */
  byte[] openOrCreateFile(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, String paramString, Context 
      paramContext) {
    byte[] arrayOfByte = 
        createOrOpenFile(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramString, paramContext);

    int i = LittleEndianUtils.readInt16At(arrayOfByte, 2) & 0xFFFF;
    int j = LittleEndianUtils.readInt16At(arrayOfByte, 4);

    if (j == 0) {
      removeBurst(i);
      removeBurstError(i);
      trackFileName(i, paramString);
    }

    return CDMVirtualDriver.concatPacket(arrayOfByte, getFileAttributes(paramInt1, paramString));
  }

  /**
   * Later find replies read these values through getFileHeaderLength, so the entry header size
   * follows whatever was stored last.
   */
  public void setConnectValidFlags(int paramInt1, int paramInt2)
  {
    this.cdmVersion = paramInt1;
    this.validFlag = paramInt2;
  }

  /**
   * Deletes a file after a write-permission check. Unlike deleteDirectory, a path that does not
   * resolve gives 520, the same as a missing file. A failed delete gives 7438, and denied access
   * or a SecurityException gives 1283.
   */
  byte[] deleteFile(int paramInt, String paramString) {
    int i = 1283;
    boolean bool = this.cdmContext.canWrite(paramString);
    String str = this.fileManipulator.resolvePath(paramString, true);
    if (bool) {
      if (str == null) {
        i = 520;
      } else {
        File localFile = this.fileManipulator.toFile(str);
        try {
          if (localFile.exists()) {
            i = !this.cdmUtils.deleteFile(str) ? 7438 : 0;
          } else {
            i = 520;
          }
        } catch (SecurityException localSecurityException) {
          i = 1283;
        }
      }
    }
    return CDMVirtualDriver.buildFlushPacket(paramInt, i);
  }

  /**
   * Uses the same checks as deleteFile, but an unresolved path or missing directory gives 776.
   */
  byte[] deleteDirectory(int paramInt, String paramString) {
    int i = 1283;
    boolean bool = this.cdmContext.canWrite(paramString);
    String str = this.fileManipulator.resolvePath(paramString, true);
    if (bool) {
      if (str == null) {
        i = 776;
      } else {
        File localFile = this.fileManipulator.toFile(str);
        try {
          if (localFile.exists()) {
            i = !this.cdmUtils.deleteDirectory(str) ? 7438 : 0;
          } else {
            i = 776;
          }
        } catch (SecurityException localSecurityException) {
          i = 1283;
        }
      }
    }
    return CDMVirtualDriver.buildDeleteDirectoryReply(paramInt, i);
  }

  /**
   * Changes the length of an open writable file. Asking for the current length succeeds without
   * any change; otherwise setSizeOfFile supplies the status. An IOException leaves 7438, and an
   * unknown, read-only or unwritable handle gives 1283.
   */
  byte[] setFileSize(int paramInt, int paramInt1, long paramInt2) {
    int i = 1283;
    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt1);
    if ((localIFileContext != null) && (localIFileContext.isWritable()) && 
      (this.cdmUtils.canWrite(localIFileContext.getFile().getPath()))) {
      i = 7438;
      try {
        if (paramInt2 == localIFileContext.length())
          i = 0;
        else
          i = localIFileContext.setSizeOfFile(paramInt2);
      }
      catch (IOException localIOException)
      {
      }
    }
    return CDMVirtualDriver.buildLockPacket(paramInt, paramInt1, i);
  }

  /**
   * Replies 1283 when paramBoolean is set and 0 otherwise, without touching any lock.
   */
  byte[] unlockFile(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean) {
    return CDMVirtualDriver.buildCreateDirPacket(paramInt1, paramInt2, paramBoolean ? 1283 : 0);
  }

  /**
   * Replies with the open file's length. Status is 6414 when reading the length throws, 520 when
   * the file is gone and 1283 for an unknown handle.
   */
  byte[] getFileSize(int paramInt1, int paramInt2, long paramInt3) {
    int i = 0;
    long l = 0L;

    IFileContext localIFileContext = (IFileContext)this.fileContexts.get(paramInt2);

    if (localIFileContext == null) {
      i = 1283;
    } else if (localIFileContext.getFile().exists()) {
      i = 6414;
      try {
        l = localIFileContext.length();
        i = 0;
      } catch (IOException localIOException) {
      }
    } else {
      i = 520;
    }

    return CDMVirtualDriver.buildSetSizePacket(paramInt1, paramInt2, l, i);
  }

  /**
   * Replies status 0 for the handle; no position is stored here.
   */
  byte[] seekFile(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    return CDMVirtualDriver.buildRenamePacket(paramInt1, paramInt2, 0);
  }

  /**
   * Drops a search that findFirst or findNext left open.
   */
  void removeFindContext(int paramInt) {
    this.findContexts.remove(paramInt);
  }

  /**
   * Pairs a handle with the client path it was opened by, for naming files in burst error
   * messages.
   */
  private static final class TrackedFileNames
  {
    final int handle;
    final String name;

    TrackedFileNames(int paramInt, String paramString)
    {
      this.handle = paramInt;
      this.name = paramString;
    }
  }

  /**
   * State of a directory search between findFirst and later findNext calls.
   */
  class FindContext
  {
    /**
     * One-based index of the next entry to send; findNext subtracts 1 before using it.
     */
    int nextIndex;
    /**
     * Number of entries filled in structs, which may be fewer than the array's length.
     */
    int count;
    LongFindStruct[] structs;
    File parentDir;

    FindContext(int paramInt1, int paramInt2, LongFindStruct[] paramArrayOfLongFindStruct, File paramFile)
    {
      this.nextIndex = paramInt1;
      this.count = paramInt2;
      this.structs = paramArrayOfLongFindStruct;
      this.parentDir = paramFile;
    }
  }
}
