/*
 * Loads a skeletal animation from a big-endian binary resource and answers per-bone position and
 * rotation queries at a given tick. The constructor parses a header, then for each bone a
 * translation track of 4-short records (time, x, y, z) and a rotation track of 5-short records
 * (time, x, y, z, w). It packs all records into keyData and stores each track's start and count in
 * boneIndex. getPosition and getRotation clamp to the first or last key outside a track's time
 * span; otherwise they search back for the enclosing pair of keys and blend it with lerp.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public final class BoneAnimation {

	/**
	 * Compared with the first four bytes of the resource; any other value makes the constructor
	 * throw IllegalStateException.
	 */
	public static final int VERSION = 1095630849;
	
	/**
	 * Read from the header; getPosition multiplies every position component by it through
	 * FixedMath.mulInt.
	 */
	int ticks;
	/**
	 * Largest time of any track's last key, over both translation and rotation tracks of every
	 * bone.
	 */
	int duration;
	
	/**
	 * All key records back to back; a track's records start at the offset kept for it in
	 * boneIndex.
	 */
	short[] keyData;
	/**
	 * Four shorts per bone at bone*4: translation offset into keyData, translation key count,
	 * rotation offset, rotation key count.
	 */
	short[] boneIndex;
	
	public BoneAnimation(String fileName) throws IOException {
	
		System.currentTimeMillis();

		final InputStream in = getClass().getResourceAsStream(fileName);
        // The parser indexes this fixed buffer directly, so a field past byte 12000 raises
        // ArrayIndexOutOfBoundsException rather than a format error.
        final byte[] buf = new byte[12000];
        in.read(buf);
        in.close();
        int offset = 0;
        
        // Big-endian 32-bit read; the low three bytes are masked with 0xff so a negative byte
        // cannot sign-extend ones into the higher bits.
        final int version = buf[ offset++ ] << 24 | (buf[ offset++ ] & 0xff) << 16 |
                (buf[ offset++ ] & 0xff) << 8 | buf[ offset++ ] & 0xff;
        
        if (version != VERSION) {
        	throw new IllegalStateException("wrong version");
        }

        // keysOut counts shorts written so far; keys starts at 6000 shorts and is grown below
        // whenever a track would not fit.
        int keysOut = 0;
        int keysMax = 6000;
        short[] keys = new short[ keysMax ];
        duration = 0;
        
        ticks = (buf[ offset++ ] << 24) | (buf[ offset++ ] & 0xff) << 16 |
                (buf[ offset++ ] & 0xff) << 8 | buf[ offset++ ] & 0xff;
        
        // Both bytes are masked, so this is an unsigned 16-bit count and 0 is the only value the
        // check below rejects.
        final int numBones = ((buf[ offset++ ] & 0xff) << 8) | (buf[ offset++ ] & 0xff);
        
        if (numBones <= 0) {
        	throw new IllegalStateException("illegal number of bones");
        }

        boneIndex = new short[ numBones * 4 ];
        
        for (int b = 0; b < numBones; b++) {
            // The bone id from the file is scaled to its four-short slot in boneIndex, so bones
            // may appear in any order.
            final int bone = ((buf[ offset++ ] & 0xff) << 8 | (buf[ offset++ ] & 0xff)) * 4;
            // The high byte is not masked, so a count with its top bit set reads as negative and
            // fails the 1 to 40 check.
            final int translationKeys = ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
            
            if (translationKeys <= 0 || translationKeys > 40) {
            	throw new IllegalStateException("Illegal number of keys (" + translationKeys + ") for bone " + (bone / 4));
            }
            
            boneIndex[ bone ] = (short) keysOut;
            boneIndex[ bone + 1 ] = (short) translationKeys;

            // allocate new array for keys if needed
            if (keysOut + translationKeys * 4 >= keysMax) {
                // Grows to the exact need plus 1024 spare shorts; e.g. keysOut 5990 and 10 keys
                // need 6030, which is at least 6000, so keysMax becomes 7054.
                keysMax = keysOut + translationKeys * 4 + 1024;
                final short newk[] = new short[ keysMax ];

                // Only the keysOut shorts written so far are copied into the larger array.
                System.arraycopy(keys, 0, newk, 0, keysOut);
                keys = newk;
            }

            // read translation keys
            for (int t = 0; t < translationKeys; t++) {
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
            }

            // update duration
            if (duration < keys[ keysOut - 4 ]) {
                // keys[keysOut - 4] is the time of this track's last record, since each
                // translation record is 4 shorts.
                duration = keys[ keysOut - 4 ];
            }

            // read element count
            final int quaternionKeys = (buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
            
            if (quaternionKeys <= 0 || quaternionKeys > 40) {
            	throw new IllegalStateException("Illegal number of keys (" + quaternionKeys + ") for bone " + (bone / 4));
            }
            
            // Rotation records follow this bone's translation records directly in keys.
            boneIndex[ bone + 2 ] = (short) keysOut;
            boneIndex[ bone + 3 ] = (short) quaternionKeys;

            // allocate new array for quaternion keys if needed
            if (keysOut + quaternionKeys * 5 >= keysMax) {
                // Same growth rule, sized for 5 shorts per rotation record.
                keysMax = keysOut + quaternionKeys * 5 + 1024;
                final short[] newk = new short[ keysMax ];

                System.arraycopy(keys, 0, newk, 0, keysOut);
                keys = newk;
            }

            // read quaternion keys
            for (int t = 0; t < quaternionKeys; t++) {
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
                keys[ keysOut++ ] = (short) ( buf[ offset++ ] << 8 | (buf[ offset++ ] & 0xff));
            }

            // update duration
            if (this.duration < keys[ keysOut - 5 ]) {
                // keysOut - 5 is the time of the last rotation record just read.
                this.duration = keys[ keysOut - 5 ];
            }
            
        }

        // Trims to the exact number of shorts written, so keyData carries no spare capacity.
        keyData = new short[ keysOut ];
        System.arraycopy(keys, 0, keyData, 0, keysOut);
	}
    
	public final int getDuration() {
		return this.duration;
	}
    
    /**
     * Writes the bone's translation at tick into o, each component scaled by ticks; throws
     * NoSuchElementException when bone*4 is past the table.
     */
    final void getPosition(final int bone, final int tick, final IntVector3 o) {
        final int off = bone * 4;
        
        if (off >= boneIndex.length) {
        	throw new NoSuchElementException();
        }
        
        final short translationOffset = boneIndex[ off ];
        final short translationCount = boneIndex[ off + 1 ];
        
        if ( translationCount == 0 ) {
        	throw new NoSuchElementException();
        }
        
        int x, y, z;

        // At or before the first key the first key's values are used unchanged; at or after the
        // last key, the last key's values are used.
        if (tick <= keyData[ translationOffset ]) {
            x = keyData[ translationOffset + 1 ];
            y = keyData[ translationOffset + 2 ];
            z = keyData[ translationOffset + 3 ];
        } else if (tick >= keyData[ (translationOffset + (translationCount - 1) * 4) ]) {
            x = keyData[ (translationOffset + (translationCount - 1) * 4) + 1 ];
            y = keyData[ (translationOffset + (translationCount - 1) * 4) + 2 ];
            z = keyData[ (translationOffset + (translationCount - 1) * 4) + 3 ];
        } else {
            // find interval
            int t = (translationOffset + (translationCount - 1) * 4) - 4;

            while (t > translationOffset && keyData[ t ] > tick) {
                t -= 4;
            }

            // interpolate between the two values
            if (tick == keyData[ t ]) {
                x = keyData[ t + 1 ];
                y = keyData[ t + 2 ];
                z = keyData[ t + 3 ];
            } else {
            	final int t1 = keyData[ t ];
                final int t2 = keyData[ t + 4 ];
                // Weight for the earlier key: FixedMath.divInt of the time left until t2 over the
                // interval length, e.g. (20-15) over (20-10) in the example above.
                final int f = FixedMath.divInt(t2 - tick, t2 - t1);

                x = ( lerp(keyData[ t + 1 ], keyData[ t + 5 ], f) );
                y = ( lerp(keyData[ t + 2 ], keyData[ t + 6 ], f) );
                z = ( lerp(keyData[ t + 3 ], keyData[ t + 7 ], f) );
            }
        }
        
        o.x = FixedMath.mulInt(x, ticks);
        o.y = FixedMath.mulInt(y, ticks);
        o.z = FixedMath.mulInt(z, ticks);
    }
    
    /**
     * Same lookup over the 5-short rotation records, then stores x and y and z doubled and w times
     * 8 into o's top, width, height and left fields.
     */
    final void getRotation(final int bone, final int tick, final Rect o) {
        final int off = bone * 4;
        
        if (off >= boneIndex.length) {
        	throw new NoSuchElementException();
        }
        
        final short quaternionsOffset = boneIndex[ off + 2 ];
        final short quaternionsCount = boneIndex[ off + 3 ];
        
        if ( quaternionsCount == 0 ) {
        	throw new NoSuchElementException();
        }
        
        int x, y, z, w;

        if (tick <= keyData[ quaternionsOffset ]) {
            x = keyData[ quaternionsOffset + 1 ];
            y = keyData[ quaternionsOffset + 2 ];
            z = keyData[ quaternionsOffset + 3 ];
            w = keyData[ quaternionsOffset + 4 ];
        } else if (tick >= keyData[ (quaternionsOffset + (quaternionsCount - 1) * 5) ]) {
            x = keyData[ (quaternionsOffset + (quaternionsCount - 1) * 5) + 1 ];
            y = keyData[ (quaternionsOffset + (quaternionsCount - 1) * 5) + 2 ];
            z = keyData[ (quaternionsOffset + (quaternionsCount - 1) * 5) + 3 ];
            w = keyData[ (quaternionsOffset + (quaternionsCount - 1) * 5) + 4 ];
        } else {
            // find interval
            int t = (quaternionsOffset + (quaternionsCount - 1) * 5) - 5;

            while (t > quaternionsOffset && keyData[ t ] > tick) {
                t -= 5;
            }

            // interpolate between the two values
            if (tick == keyData[ t ]) {
                x = keyData[ t + 1 ];
                y = keyData[ t + 2 ];
                z = keyData[ t + 3 ];
                w = keyData[ t + 4 ];
            } else {
            	final int t1 = keyData[ t ];
                final int t2 = keyData[ t + 5 ];
                final int f = FixedMath.divInt(t2 - tick, t2 - t1);

                x = ( lerp(keyData[ t + 1 ], keyData[ t + 6 ], f) );
                y = ( lerp(keyData[ t + 2 ], keyData[ t + 7 ], f) );
                z = ( lerp(keyData[ t + 3 ], keyData[ t + 8 ], f) );
                // Only in this branch is w read as unsigned 16-bit (0 to 65535) before blending;
                // the clamped branches use the signed short.
                w = ( lerp(keyData[ t + 4 ] & 0xffff, keyData[ t + 9 ] & 0xffff, f) );
            }

        }
        
        o.top = x * 2;
        o.width = y * 2;
        o.height = z * 2;
        o.left = w * 8;
    }
    
    /**
     * Returns b plus (a - b) scaled by t through FixedMath.mulInt; callers pass the earlier key's
     * value as a and the later key's as b.
     */
    static int lerp(final int a, final int b, final int t) {
        return b + FixedMath.mulInt(a - b, t);
    }
	
}
