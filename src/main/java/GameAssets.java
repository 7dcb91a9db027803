/*
 * Loads and releases the game's resources and plays its music, all through static state.
 * loadWorldInfo reads a scene's object records into objectTypes, objectBounds and objectFrames.
 * initObjects then builds one Sprite per object, sharing decoded data between objects of the same
 * type, and loadSprites adds the core sprites, so loadWorldInfo must run before initObjects.
 * Images come from compact resources that loadCompressedImage rebuilds into PNG bytes before
 * decoding. Music uses a single looping MIDI player that startTrack creates, setVolume adjusts and
 * stopMusic closes; clearLevel frees per-scene data and shutdown frees everything.
 */
import javax.microedition.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameAssets {
    /**
     * Filled by loadZkData: one short array per table, each read with its own length prefix.
     */
    public static short[][] zoneTables;
    /**
     * For each object index, the sprite slot initObjects placed it in; assignObjectType reads it
     * to find the sprite of an earlier object of the same type.
     */
    public static int[] slotIndex;

    public static Image moneyImage, arrowImage;
    /**
     * Raw record bytes per object from loadWorldInfo; byte 0 is the start direction and byte 1 the
     * flag byte that initObjects and Sprite.loadFrameData test.
     */
    public static byte[][] objectFrames;
    public static byte[] zkData;

    public static byte[] objectTypes;
    public static Image yesButtonImage, noButtonImage,
                  cancelImage, dialogImage, exitImage;
    /**
     * Per object x and y, handed to Sprite.loadFrameData as the sprite's position.
     */
    public static short[][] objectBounds;
    public static Sprite[] slotMenuSprites, objectSprites;
    public static Sprite idleSprite, leftSprite, rightSprite, blinkSprite;
    public static Sprite extraSprite;
    public static Image slotMenuImage, mainImage;

    public static Image[] iconImages = new Image[5];
    public static int objectCount = 0;

    // PNG signature and IHDR chunk tag
    private static int pngSignatureHigh = 0x89504E47;
    private static int pngSignatureLow = 0x0D0A1A0A;
    private static int ihdrType = 0x49484452;
    public static DataInputStream reader = null;
    /**
     * CRC-32 lookup table, built on the first crc32 call; crcTableReady goes from 0 to 1 once all
     * 256 entries are filled.
     */
    private static long[] crcTable = new long[256];
    private static int crcTableReady = 0;
    /**
     * currentTrack holds the last id given to startTrack; musicVolume 0 means music is off, and
     * any other value sets the player level to musicVolume times 12.
     */
    public static byte currentTrack = 1, musicVolume = 0;
    /**
     * Null whenever no music is loaded; startTrack only creates a player while this is null.
     */
    public static Player midiPlayer = null;

    /**
     * Gives slot i a sprite for the object, then loads that object's position and record into it.
     */
    private static void initObject(int i, int object) {
        assignObjectType(i, object);
        objectSprites[i].loadFrameData(objectBounds[object], objectFrames[object]);
    }

    /**
     * Searches backward through lower object indexes for one with the same type. On a match, slot
     * i gets a Sprite.copyOf the sprite in that object's slot, sharing image and tables but
     * starting from fresh state; only when there is no match is /n/<type>.hy decoded. This needs
     * every lower index already placed, which the ascending loop in initObjects provides. Example:
     * types {3, 7, 3} decode type 3 once and copy it for object 2.
     */
    private static void assignObjectType(int i, int object) {
        if (object > 0) {
            for (int k = object - 1; k >= 0; k--) {
                if (objectTypes[object] == objectTypes[k]) {
                    objectSprites[i] = Sprite.copyOf(objectSprites[slotIndex[k]]);

                    return;
                }
            }
        }

        objectSprites[i] = loadSprite(objectTypes[object]);
    }

    public static void reloadWorld() {
        loadWorldInfo();
    }

    private static void setVolume(int v) {
        try {
            if (midiPlayer != null) {
                VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");

                if (vc != null) {
                    vc.setLevel(v);
                    vc.setMute(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the slot only when it is empty, then calls setPaused(false). Because setPaused stores
     * the negation, this leaves paused true, so draw skips the sprite until setPaused(true) is
     * called.
     */
    private static void activateObject(int i, int object) {
        if (objectSprites[i] == null) {
            assignObjectType(i, object);
            objectSprites[i].loadFrameData(objectBounds[object], objectFrames[object]);
        }

        objectSprites[i].setPaused(false);
    }

    /**
     * Stores v big-endian in buf[pos] to buf[pos + 3].
     */
    private static void writeInt(byte[] buf, int pos, int v) {
        buf[pos] = (byte) (v >>> 24 & 255);
        buf[pos + 1] = (byte) (v >>> 16 & 255);
        buf[pos + 2] = (byte) (v >>> 8 & 255);
        buf[pos + 3] = (byte) (v >>> 0 & 255);
    }

    /**
     * Builds the 17 bytes that the header CRC covers: the chunk type tag followed by the same 13
     * data bytes that writePngChunks writes at offsets 16 to 28.
     */
    private static byte[] buildHeader(int width, int height) {
        byte[] data = new byte[17];

        try {
            if (false) {
                throw (IOException) null;
            }
            writeInt(data, 0, ihdrType);
            writeInt(data, 4, width);
            writeInt(data, 8, height);
            data[12] = 8;
            writeInt(data, 13, 50331648);
        } catch (IOException ex) {
        }

        return data;
    }

    public static void loadCoreImages() {
        yesButtonImage = loadCompressedImage("/u/y");
        noButtonImage = loadCompressedImage("/u/n");
        cancelImage = loadCompressedImage("/u/c");
        dialogImage = loadCompressedImage("/u/d");
        exitImage = loadCompressedImage("/u/e");

        moneyImage = loadCompressedImage("/u/mon");
        arrowImage = loadCompressedImage("/u/a");
        iconImages[1] = loadCompressedImage("/f/n1");
        iconImages[2] = loadCompressedImage("/u/n2");
    }

    // Rebuilds the PNG signature, IHDR chunk and trailing IEND chunk around the stored image data
    private static void writePngChunks(byte[] buf, int n, int width, int height, int paletteSize) {
        int pos = 0;
        writeInt(buf, pos + 0, pngSignatureHigh);
        writeInt(buf, pos + 4, pngSignatureLow);
        // The signature takes offsets 0 to 7, then comes the header chunk: length 13 at 8, type at
        // 12, width and height at 16 and 20, and one more int at 25 that ends the data at 28.
        writeInt(buf, pos + 8, 13);
        writeInt(buf, pos + 12, ihdrType);
        writeInt(buf, pos + 16, width);
        writeInt(buf, pos + 20, height);
        buf[pos + 24] = 8;
        writeInt(buf, pos + 25, 50331648);

        // The CRC at 29 is computed over buildHeader's copy of the type and data, so the two byte
        // layouts must stay identical.
        byte[] data = buildHeader(width, height);
        writeInt(buf, pos + 29, (int) crc32(data, data.length));

        // Offsets 33 and 37 start the next chunk: its length is three bytes per palette entry, and
        // its body is the data that loadCompressedImage read in at offset 41.
        writeInt(buf, pos + 33, paletteSize * 3);
        writeInt(buf, pos + 37, 1347179589);
        // The last 12 bytes form the empty closing chunk (length 0, type, fixed CRC), so n must be
        // the full buffer length.
        writeInt(buf, n - 12, 0);
        writeInt(buf, n - 8, 1229278788);
        writeInt(buf, n - 4, -1371381630);
    }

    /**
     * Appends .png to the path; returns null when the platform cannot load or decode the resource.
     */
    public static Image loadPng(String path) {
        Image image = null;

        try {
            image = Image.createImage(path + ".png");
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Reads <path>.p: a 4-byte big-endian count, width and height as shorts, a palette entry
     * count, then the body. The buffer is count + 48 bytes; the body fills it from offset 41 up to
     * 12 bytes before the end, and writePngChunks fills the rest. Example: count 1000 gives a
     * 1048-byte buffer, 995 body bytes at 41 to 1035, and the closing chunk at 1036 to 1047. Any
     * exception yields null.
     */
    public static Image loadCompressedImage(String path) {
        Image picture = null;

        try {
            byte[] b = new byte[4];
            reader = new DataInputStream(MIDPHelper.getResourceAsStream(path.getClass(), path + ".p"));
            reader.read(b);

            int length = readBigEndianInt(b, 0) + 48;
            short width = reader.readShort(), height = reader.readShort();
            int paletteSize = reader.readByte() & 255;

            byte[] buf = new byte[length];
            reader.read(buf, 41, length - 41 - 12);
            writePngChunks(buf, length, width, height, paletteSize);

            picture = Image.createImage(buf, 0, length);
            reader.close();
            reader = null;
        } catch (Exception e) {
            picture = null;
        }

        return picture;
    }

    /**
     * Reads a resource laid out as a 4-byte big-endian length followed by that many bytes; returns
     * null if opening or reading throws.
     */
    private static byte[] readByteArray(String path) {
        byte[] data = null;

        try {
            InputStream in = MIDPHelper.getResourceAsStream(path.getClass(), path);

            int length = (in.read() & 255) << 24 | (in.read() & 255) << 16 |
                         (in.read() & 255) << 8 | in.read() & 255;

            data = new byte[length];
            in.read(data, 0, length);
            in.close();
            System.gc();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Objects whose flag byte has bit 16 set take slots counted up from 0, the rest take the slots
     * after them (from 4 in a world with four flagged objects); slotIndex maps each object to the
     * slot it got.
     */
    private static void initObjects() {
        objectCount = objectTypes.length;
        System.out.println("object_length=" + objectCount);

        int flaggedSlot = 0, otherSlot = 0;
        objectSprites = new Sprite[objectCount];
        slotIndex = new int[objectCount];

        // The first pass counts flagged objects, so otherSlot starts right after the last flagged
        // slot.
        for (int i = 0; i < objectCount; i++) {
            if ((MathUtil.toUnsigned(objectFrames[i][1]) & 16) != 0) {
                otherSlot++;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if ((MathUtil.toUnsigned(objectFrames[i][1]) & 16) != 0) {
                slotIndex[i] = flaggedSlot;
                // Flagged objects go through activateObject, so their sprites end up with paused
                // true.
                activateObject(flaggedSlot++, i);
            } else {
                slotIndex[i] = otherSlot;
                initObject(otherSlot++, i);
            }
        }

        // Core sprites survive across scenes because loadSprites only fills fields that are null.
        loadSprites();
    }

    public static void initAndCompact() {
        initObjects();
        slotIndex = MathUtil.sortByY(slotIndex);
    }

    /**
     * Reads part rectangles, frames of four-byte part entries, and run-length encoded sequences
     * from /n/<type>.hy, then loads the matching image; returns null if any step throws.
     */
    public static Sprite loadSprite(int type) {
        Sprite sprite = null;
        String path;

        try {
            byte[][][] frames;
            byte[][] sequences;
            byte[][] parts;
            path = "/n/" + type + ".hy";
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(path.getClass(), path));

            int count = dis.readUnsignedByte();

            // Each part is four bytes, which Sprite.draw reads as a frameParts entry.
            parts = new byte[count][4];

            for (int x = 0; x < count; x++) {
                for (int y = 0; y < 4; y++) {
                    parts[x][y] = dis.readByte();
                }
            }

            count = dis.readUnsignedByte();
            frames = new byte[count][][];

            for (int x = 0; x < count; x++) {
                // A frame is a count of four-byte entries; Sprite.draw reads entries 0 and 1 as
                // boxes and the rest as parts.
                byte[][] frame = new byte[dis.readUnsignedByte()][4];

                for (int y = 0; y < frame.length; y++) {
                    for (int z = 0; z < 4; z++) {
                        frame[y][z] = dis.readByte();
                    }
                }

                frames[x] = frame;
            }

            count = dis.readUnsignedByte();
            sequences = new byte[count][];

            for (int x = 0; x < count; x++) {
                // first half holds run lengths, second half the frame index of each run
                byte[] runs = new byte[dis.readUnsignedByte()];
                int y = 0;

                for (int z = 0; z < runs.length; z++) {
                    runs[z] = dis.readByte();

                    // Only the first half is summed. With runs {2, 3, 5, 9} the total is 5, and
                    // the expansion below gives {5, 5, 9, 9, 9}. With an odd count the last byte
                    // is read but not used.
                    if (z < runs.length >> 1) {
                        y += runs[z];
                    }
                }

                byte[] sequence = new byte[y];

                for (int z = y = 0; z < runs.length >> 1; z++) {
                    for (int m = 0; m < runs[z]; m++) {
                        sequence[y++] = runs[(runs.length >> 1) + z];
                    }
                }

                sequences[x] = sequence;
            }

            Image image = loadCompressedImage("/n/" + type);
            // The constructor stores its arguments as frameParts, partTable and frameSequence in
            // that order, so parts, frames and sequences here map onto those fields.
            sprite = new Sprite(image, parts, frames, sequences);

            dis.close();
            System.gc();
        } catch (Exception e) {
            sprite = null;
        }

        return sprite;
    }

    private static Image createImage(int[] rgb, int width, int height) {
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static void loadLevel() {
        TileMap.loadLevel();
    }

    /**
     * Id 2 means choose by GameCanvas.sceneState through mapStateToTrack, and -1 plays nothing.
     * The volume is set again after startTrack, which also reaches a player that was already
     * running.
     */
    public static void playTrack(byte musicId) {
        if (musicId == 2)
            musicId = mapStateToTrack();

        if (musicId != -1) {
            startTrack(musicId);

            switch (musicVolume) {
            case 0:
                break;

            default:
                // musicVolume 3 gives player level 36; 0 means music
                // is off.
                setVolume(musicVolume * 12);
            }
        }
    }

    public static void loadStageScript() {
        EventScript.loadScriptForStage();
    }

    /**
     * With musicVolume 0, any player is closed. Otherwise a looping player is made from /u/<id>.hy
     * only when none exists. An existing player keeps playing and only currentTrack changes, so
     * hearing another track needs stopMusic first.
     */
    private static void startTrack(byte musicId) {
        currentTrack = musicId;

        if (musicVolume == 0)
            stopMusic();
        else if (midiPlayer == null) {
            try {
                String path = "/u/" + musicId + ".hy";
                InputStream in = new ByteArrayInputStream(readByteArray(path));
                midiPlayer = Manager.createPlayer(in, "audio/midi");

                midiPlayer.realize();
                midiPlayer.prefetch();
                // -1 repeats the track without end.
                midiPlayer.setLoopCount(-1);
                setVolume(musicVolume * 12);
                midiPlayer.start();
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Scales red, green and blue by their luma weights separately and keeps alpha, giving a
     * darkened colour image rather than a gray one: white becomes 76, 149, 29. Only the top
     * (height minus 160) rows are processed and returned, so the image must be more than 160
     * pixels tall.
     */
    public static Image toGrayscaleLuma(Image image) {
        int w = image.getWidth(), h = image.getHeight() - 160;
        int[] rgb = getPixels(image);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = rgb[y * w + x];

                rgb[y * w + x] = (int) (0.299D * ((i & 16711680) >> 16)) <<
                                 16 | (int) (0.587D * ((i & '\uff00') >> 8)) <<
                                 8 | (int) (0.114D * (i & 255)) | (i &
                                 -16777216) >> 24 << 24;
            }
        }

        return createImage(rgb, w, h);
    }

    public static void shutdown() {
        clearLevel();
        clearCore();
        TileMap.releaseBuffer();

        if (GameCanvas.gameEngine != null) {
            GameCanvas.gameEngine.unloadBattle();
            GameCanvas.gameEngine = null;
        }

        PartyState.unloadItems();
    }

    /**
     * Sets all three channels to the truncated sum 0.299 R + 0.587 G + 0.114 B; pure red
     * 0xFFFF0000 becomes 0xFF4C4C4C. Rows are limited as in toGrayscaleLuma.
     */
    public static Image toGray(Image image) {
        int w = image.getWidth(), h = image.getHeight() - 160;
        int[] rgb = getPixels(image);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = rgb[y * w + x];
                int j = (int) (0.299D * ((i & 16711680) >> 16) +
                               0.587D * ((i & '\uff00') >> 8) +
                               0.114D * (i & 255));

                // The arithmetic shift by 24 and back restores the top byte's bits, so alpha
                // passes through unchanged.
                rgb[y * w + x] = j | (i & -16777216) >> 24 << 24 | j << 16 | j << 8;
            }
        }

        return createImage(rgb, w, h);
    }

    /**
     * Replaces each colour channel c with 255 - c and keeps alpha, so 0xFF102030 becomes
     * 0xFFEFDFCF; rows are limited as in toGrayscaleLuma.
     */
    public static Image invertColors(Image image) {
        int w = image.getWidth(), h = image.getHeight() - 160;
        int[] rgb = getPixels(image);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = rgb[y * w + x];

                rgb[y * w + x] = 255 - (i & 255) | (i & -16777216) >> 24 << 24 |
                                 255 - ((i & 16711680) >> 16) << 16 |
                                 255 - ((i & '\uff00') >> 8) << 8;
            }
        }

        return createImage(rgb, w, h);
    }

    /**
     * Frees per-scene state only; slots 0 to 3 and the core sprites stay loaded for the next
     * scene.
     */
    public static void clearLevel() {
        unloadAll();
        EventScript.reset();
        TileMap.releaseTiles();
    }

    /**
     * Reads /d/zk.hy: an int byte count and that many bytes into zkData, then a short table count
     * and, per table, a short length and that many shorts. An exception leaves whatever was
     * assigned up to that point.
     */
    public static void loadZkData() {
        try {
            String path = "/d/";
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(
                                                             path.getClass(), "/d/zk.hy"));
            int len = in.readInt();

            zkData = new byte[len];

            for (int i = 0; i < zkData.length; ++i) {
                zkData[i] = in.readByte();
            }

            len = in.readShort();
            zoneTables = new short[len][];

            for (int i = 0; i < len; ++i) {
                zoneTables[i] = new short[in.readShort()];

                for (int j = 0; j < zoneTables[i].length; ++j) {
                    zoneTables[i][j] = in.readShort();
                }
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Masks each shifted byte so the sign of a negative byte cannot spill into higher bits: bytes
     * {0, 0, 1, -1} give 511.
     */
    private static int readBigEndianInt(byte[] b, int off) {
        return b[off + 0] << 24 & -16777216 | b[off + 1] << 16 & 16711680 | b[off +
               2] << 8 & '\uff00' | b[off + 3] & 255;
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320, as PNG chunks use; the table is built once, on
     * the first call. The result fits in the low 32 bits of the long, and the caller casts it to
     * int.
     */
    private static long crc32(byte[] b, int len) {
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; ++i) {
                long v = i;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((int) (1L & v) != 0) {
                        v = v >> 1 ^ 0xedb88320L;
                    } else {
                        v >>= 1;
                    }
                }

                crcTable[i] = v;
            }

            crcTableReady = 1;
        }

        long crc = 4294967295L;

        for (int i = 0; i < len; ++i) {
            crc = crc >> 8 ^ crcTable[(int) (b[i] ^ crc) & 0xff];
        }

        return 4294967295L ^ crc;
    }

    /**
     * At volume 0, startTrack has already closed the player, so there is nothing to stop.
     */
    public static void stopTrack() {
        if (musicVolume != 0)
            stopMusic();
    }

    /**
     * Copies the top (height minus 160) rows as ARGB, using the image width as the scanline
     * length.
     */
    private static int[] getPixels(Image img) {
        int width = img.getWidth(), height = img.getHeight() - 160;

        int[] arr = new int[width * height];

        img.getRGB(arr, 0, width, 0, 0, width, height);

        return arr;
    }

    /**
     * Drops slots from 4 upward; slots 0 to 3 are kept until clearCore.
     */
    private static void clearSprites() {
        if (objectSprites != null) {
            for (int i = 4; i < objectCount; ++i) {
                objectSprites[i] = null;
            }
        }
    }

    /**
     * Releases slots 0 to 3 and three of the core sprites; blinkSprite stays loaded, and nothing
     * is cleared while objectSprites is null.
     */
    private static void clearCore() {
        if (objectSprites != null) {
            for (int i = 0; i < 4; ++i) {
                objectSprites[i] = null;
            }

            idleSprite = null;
            leftSprite = null;
            rightSprite = null;
        }
    }

    /**
     * Any scene state not listed below keeps track 2.
     */
    private static byte mapStateToTrack() {
        int track = 2;

        switch (GameCanvas.sceneState) {
        case 0:
        case 1:
        case 16:
        case 17:
        case 18:
        case 19:
            track = 0;

            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 23:
        case 24:
            track = 1;

            break;
        case 20:
        case 21:
        case 22:
        case 39:
        case 40:
        case 41:
        case 42:
            track = 5;

            break;
        case 29:
        case 30:
        case 31:
        case 35:
        case 36:
            track = 6;

        }

        return (byte) track;
    }

    private static void unloadAll() {
        clearSprites();
        objectTypes = null;
        objectBounds = null;
        objectFrames = null;

        System.gc();
    }

    /**
     * Loads types 4, 5, 6 and 12 only where the field is null. Because setPaused stores the
     * negation, blinkSprite ends with paused false and is drawn, idleSprite and rightSprite end
     * with paused true, and leftSprite keeps its state.
     */
    private static void loadSprites() {
        if (idleSprite == null)
            idleSprite = loadSprite(4);
        if (leftSprite == null)
            leftSprite = loadSprite(5);
        if (rightSprite == null)
            rightSprite = loadSprite(6);
        if (blinkSprite == null)
            blinkSprite = loadSprite(12);

        blinkSprite.setPaused(true);
        idleSprite.setPaused(false);
        rightSprite.setPaused(false);
    }

    /**
     * Reads /w/<sceneState>.hy: a level index, tileset and overlay bytes turned into names with an
     * m or c suffix, an object count, then per object a type byte, x and y shorts, and a
     * length-prefixed record. An IOException leaves the arrays partly filled.
     */
    private static void loadWorldInfo() {
        try {
            String path = "/w/" + GameCanvas.sceneState + ".hy";
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(path.getClass(), path));

            TileMap.levelIndex = dis.readByte();
            TileMap.tilesetName = dis.readByte() + "m";
            TileMap.overlayName = dis.readByte() + "c";

            System.out.println(TileMap.levelIndex + "  ----  " +
                    TileMap.tilesetName + "  ===  " + TileMap.overlayName);

            int length = dis.readUnsignedByte();
            objectTypes = new byte[length];
            objectBounds = new short[length][2];
            objectFrames = new byte[length][];

            for (int i = 0; i < length; i++) {
                objectTypes[i] = dis.readByte();
                objectBounds[i][0] = dis.readShort();
                objectBounds[i][1] = dis.readShort();

                int dataLength = dis.readUnsignedByte();
                objectFrames[i] = new byte[dataLength];

                for (int a = 0; a < dataLength; a++) {
                    objectFrames[i][a] = dis.readByte();
                }
            }

            dis.close();
            System.gc();
        } catch (IOException ioex) {
        }
    }

    /**
     * Closing and nulling the player lets the next startTrack create a fresh one.
     */
    private static void stopMusic() {
        if (midiPlayer != null) {
            try {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }

                midiPlayer.close();
                midiPlayer = null;
            } catch (MediaException ex) {
            }
        }
    }
}
