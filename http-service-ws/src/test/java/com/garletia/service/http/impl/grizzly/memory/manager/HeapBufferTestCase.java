/*
 * Tests for HeapBuffer, a heap-array buffer whose position, limit and mark follow the java.nio
 * buffer rules. Each test wraps a fresh byte array, moves through it with relative and absolute
 * reads and writes, and checks the resulting content or the exception thrown. The areas covered
 * are disposal, comparison and hashing, slicing and splitting, and conversion to NIO buffers and
 * buffer arrays. The only state shared between tests is the static DEBUG_MODE flag, which the
 * dispose-trace test sets and then restores. A beInt helper builds packed ints, and a small
 * subclass reads the recorded dispose trace.
 */
package com.garletia.service.http.impl.grizzly.memory.manager;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThrows;
import static org.junit.internal.matchers.ThrowableMessageMatcher.hasMessage;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.InvalidMarkException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.memory.BufferArray;
import org.glassfish.grizzly.memory.ByteBufferArray;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

@Feature("HTTP EE Service")
@Story("Memory Management")
public class HeapBufferTestCase extends AbstractMuleTestCase {

  /**
   * A buffer built from a plain byte array is a single non-composite, non-direct buffer backed by
   * an accessible array.
   */
  @Test
  public void heapBufferProperties() {
    String testPayload = "Test payload";
    HeapBuffer buffer = HeapBuffer.wrap(testPayload.getBytes());

    assertThat(buffer.isComposite(), is(false));
    assertThat(buffer.isDirect(), is(false));
    assertThat(buffer.isExternal(), is(false));
    assertThat(buffer.hasArray(), is(true));
  }

  /**
   * The read-only view has the same bytes and position, so it compares as 0 and is equal even
   * though only one of the two is writable.
   */
  @Test
  public void readOnly() {
    String testPayload = "Test payload";
    HeapBuffer buffer = HeapBuffer.wrap(testPayload.getBytes());
    assertThat(buffer.isReadOnly(), is(false));
    HeapBuffer readOnlyBuffer = buffer.asReadOnlyBuffer();
    assertThat(readOnlyBuffer.isReadOnly(), is(true));
    assertThat(readOnlyBuffer.compareTo(buffer), is(0));
    assertThat(readOnlyBuffer.equals(buffer), is(true));
  }

  /**
   * For an ASCII payload, the no-argument form, the explicit default charset and a null charset
   * all decode to the same text.
   */
  @Test
  public void bufferToStringContent() {
    String testPayload = "Test payload";
    HeapBuffer buffer = HeapBuffer.wrap(testPayload.getBytes());
    assertThat(buffer.toStringContent(), is(testPayload));
    assertThat(buffer.toStringContent(Charset.defaultCharset()), is(testPayload));
    assertThat(buffer.toStringContent(null), is(testPayload));
  }

  /**
   * "Test payload" is 12 bytes, so a freshly wrapped buffer reports position 0 and both limit and
   * capacity 12.
   */
  @Test
  public void bufferToString() {
    String testPayload = "Test payload";
    HeapBuffer buffer = HeapBuffer.wrap(testPayload.getBytes());
    assertThat(buffer.toString(), allOf(containsString("HeapBuffer ("), containsString(") [pos=0 lim=12 cap=12]")));
  }

  /**
   * prepend returns a buffer that still holds only the original "payload" bytes; the bytes passed
   * in are not added.
   */
  @Test
  public void prependDoesNothing() {
    HeapBuffer original = HeapBuffer.wrap("payload".getBytes());
    HeapBuffer toPrepend = HeapBuffer.wrap("Test ".getBytes());

    HeapBuffer result = original.prepend(toPrepend);

    assertThat(result.toStringContent(), is("payload"));
  }

  /**
   * Disposal is checked before prepend does anything, so the call fails with the disposed message
   * instead of returning a buffer.
   */
  @Test
  public void prependOnDisposedBufferFails() {
    HeapBuffer original = HeapBuffer.wrap("payload".getBytes());
    HeapBuffer toPrepend = HeapBuffer.wrap("Test ".getBytes());
    original.dispose();
    IllegalStateException exception =
        assertThrows(IllegalStateException.class, () -> original.prepend(toPrepend));
    assertThat(exception.getMessage(), is("HeapBuffer has already been disposed"));
  }

  /**
   * checkDispose passes quietly on a live buffer and throws only after dispose, with the same
   * message prepend uses.
   */
  @Test
  public void checkDisposeFailsForDisposedBuffer() {
    HeapBuffer disposed = HeapBuffer.wrap("Disposed".getBytes());

    disposed.checkDispose();
    disposed.dispose();

    IllegalStateException exception =
        assertThrows(IllegalStateException.class, disposed::checkDispose);
    assertThat(exception.getMessage(), is("HeapBuffer has already been disposed"));
  }

  /**
   * With position 0, flipping sets the limit to 0, so no bytes remain between position and limit
   * and the content reads as empty.
   */
  @Test
  public void trimJustFlipsTheBuffer() {
    HeapBuffer original = HeapBuffer.wrap("Test payload".getBytes());

    original.trim();

    assertThat(original.toStringContent(), is(""));
  }

  @Test
  public void shrinkDoesNothing() {
    HeapBuffer original = HeapBuffer.wrap("Test payload".getBytes());

    original.shrink();

    assertThat(original.toStringContent(), is("Test payload"));
  }

  /**
   * 0x54 and 0x65 are the ASCII bytes of 'T' and 'e'. The dump prints two-digit hex bytes in pairs
   * separated by two spaces, with a wider gap after each group of eight bytes.
   */
  @Test
  public void dumpHexToStringBuilder() {
    StringBuilder sb = new StringBuilder();
    HeapBuffer buffer = HeapBuffer.wrap("Test payload".getBytes());

    buffer.dumpHex(sb);

    assertThat(sb.toString(), containsString("54 65  73 74  20 70  61 79    6c 6f  61 64"));
  }

  /**
   * Both the converted ByteBuffer and the underlying one expose an array equal to the wrapped
   * bytes.
   */
  @Test
  public void toNioByteBuffer() {
    byte[] bytes = "Test payload".getBytes();
    HeapBuffer original = HeapBuffer.wrap(bytes);

    ByteBuffer copied = original.toByteBuffer();

    assertThat(copied.array(), is(bytes));

    ByteBuffer underlying = original.underlying();

    assertThat(underlying.array(), is(bytes));
  }

  /**
   * By default disposal is not allowed: tryDispose and release both return false and the buffer
   * stays usable. Once it is allowed, tryDispose disposes it, checkDispose starts throwing, and
   * the array is cleared to null with offset 0.
   */
  @Test
  public void allowBufferDispose() {
    HeapBuffer buffer = HeapBuffer.wrap("Test payload".getBytes());

    assertThat(buffer.allowBufferDispose(), is(false));
    assertThat(buffer.tryDispose(), is(false));
    buffer.checkDispose();
    assertThat(buffer.release(), is(false));

    buffer.checkDispose();

    buffer.allowBufferDispose(true);

    assertThat(buffer.allowBufferDispose(), is(true));

    assertThat(buffer.tryDispose(), is(true));

    assertThrows(IllegalStateException.class, buffer::checkDispose);

    assertThat(buffer.array(), is(nullValue()));
    assertThat(buffer.arrayOffset(), is(0));
  }

  /**
   * Comparison is by content, so equal one-byte buffers give 0. Since '1' sorts before '2', the
   * results are exactly -1 and 1, and the assertions depend on those exact values.
   */
  @Test
  public void compareBuffers() {
    HeapBuffer buffer1 = HeapBuffer.wrap("1".getBytes());
    HeapBuffer buffer1bis = HeapBuffer.wrap("1".getBytes());
    HeapBuffer buffer2 = HeapBuffer.wrap("2".getBytes());

    assertThat(buffer1.compareTo(buffer1bis), is(0));
    assertThat(buffer1.compareTo(buffer2), is(-1));
    assertThat(buffer2.compareTo(buffer1), is(1));
  }

  /**
   * equals and hashCode are both content based, so a separately wrapped buffer with the same bytes
   * finds the stored entry.
   */
  @Test
  public void useAsHashMapKey() {
    HeapBuffer key = HeapBuffer.wrap("1".getBytes());
    HeapBuffer equalToKey = HeapBuffer.wrap("1".getBytes());
    HeapBuffer anotherKey = HeapBuffer.wrap("2".getBytes());

    HashMap<HeapBuffer, String> map = new HashMap<>();
    map.put(key, "TheValue");

    assertThat(map.containsKey(equalToKey), is(true));
    assertThat(map.get(equalToKey), is("TheValue"));
    assertThat(map.containsKey(anotherKey), is(false));
  }

  /**
   * slice(3, 8) covers the half-open range [3, 8), giving "34567" and capacity 5. The no-argument
   * slice covers position to limit, which here is the whole buffer.
   */
  @Test
  public void slice() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    HeapBuffer result = buffer.slice(3, 8);
    assertThat(result.toStringContent(), is("34567"));
    assertThat(result.capacity(), is(5));
    HeapBuffer copy = buffer.slice();

    assertThat(copy.toStringContent(), is("0123456789"));
  }

  @Test
  public void duplicatedIsEqual() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    HeapBuffer duplicate = buffer.duplicate();
    assertThat(buffer.compareTo(duplicate), is(0));
    assertThat(buffer, equalTo(duplicate));
  }

  /**
   * A duplicate moves its position independently. After one get it holds "123456789", and since
   * '0' < '1' the original compares as -1.
   */
  @Test
  public void whenConsumingOneByteTheBuffersBecomeDifferent() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    HeapBuffer duplicate = buffer.duplicate();
    duplicate.get();
    assertThat(buffer.compareTo(duplicate), is(-1));
    assertThat(buffer, not(equalTo(duplicate)));
  }

  /**
   * An equal-looking String is not a buffer, so equals is false, and a rotated byte sequence
   * differs from its first byte onward.
   */
  @Test
  public void notEquals() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    HeapBuffer shifted = HeapBuffer.wrap("1234567890".getBytes());

    assertThat(buffer.equals("0123456789"), is(false));
    assertThat(buffer.equals(shifted), is(false));
  }

  /**
   * The relative putChar writes bytes 0-1 and advances the position. The absolute putChar at 5
   * writes bytes 5-6 without moving the position, so after rewind each read finds its own value.
   */
  @Test
  public void chars() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    buffer.putChar('A');
    buffer.putChar(5, 'B');
    buffer.rewind();
    assertThat(buffer.getChar(), is('A'));
    assertThat(buffer.getChar(5), is('B'));
  }

  /**
   * The float at 0 uses bytes 0-3 and the one at 7 uses bytes 7-10, so they do not overlap and
   * compare exactly. The double at 7 overwrites byte 7, the last byte of the double at 0. In
   * big-endian order that byte holds only the lowest mantissa bits, which is why the double checks
   * use closeTo with tolerance 0.01.
   */
  @Test
  public void floats() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789ABCDEF".getBytes());

    float oneFloat = .5f;
    float anotherFloat = .6f;
    buffer.putFloat(oneFloat);
    buffer.putFloat(7, anotherFloat);
    buffer.rewind();
    assertThat(buffer.getFloat(), is(oneFloat));
    assertThat(buffer.getFloat(7), is(anotherFloat));

    double oneDouble = .7f;
    double anotherDouble = .8f;
    buffer.rewind();
    buffer.putDouble(oneDouble);
    buffer.putDouble(7, anotherDouble);
    buffer.rewind();

    assertThat(buffer.getDouble(), is(closeTo(oneDouble, 0.01)));
    assertThat(buffer.getDouble(7), is(closeTo(anotherDouble, 0.01)));
  }

  /**
   * A fresh buffer is big-endian, so the first int packs "0123" as 0x30313233 = 808530483. The
   * little-endian read of "4567" puts '7' highest: 0x37363534 = 926299444.
   */
  @Test
  public void getNumbersWithEndianness() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789ABCDEF".getBytes());
    assertThat(buffer.order(), is(ByteOrder.BIG_ENDIAN));
    int beInt = buffer.getInt();
    int expectedBEInt = 808530483;
    assertThat(beInt, is(expectedBEInt));
    // Little ones
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    int leInt = buffer.getInt();
    int expectedLEInt = 926299444;
    assertThat(leInt, is(expectedLEInt));
    // Little-endian "89" gives 0x3938 = 14648; switching back, big-endian "AB" gives 0x4142 =
    // 16706, and the next single byte is 'C', 67.
    short leShort = buffer.getShort();
    short expectedLEShort = 14648;
    assertThat(leShort, is(expectedLEShort));
    buffer.order(ByteOrder.BIG_ENDIAN);
    short beShort = buffer.getShort();
    short expectedBEShort = 16706;
    assertThat(beShort, is(expectedBEShort));

    assertThat(buffer.get(), is((byte) 67));
    char nextChar = Bits.makeChar((byte)68, (byte)69);
    assertThat(buffer.getChar(), is(nextChar));
  }

  /**
   * The buffer holds 4 bytes, so index 4 is past the end for every value width and -1 is rejected
   * for every accessor.
   */
  @Test
  public void outOfBounds() {
    HeapBuffer buffer = HeapBuffer.wrap("0123".getBytes());

    // Absolute accessors with out of range indexes
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.get(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.get(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getChar(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getChar(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getShort(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getShort(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getInt(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getInt(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getLong(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getLong(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getFloat(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getFloat(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getDouble(-1));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.getDouble(4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putChar(-1, '4'));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putChar(4, '4'));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putShort(-1, (short) 4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putShort(4, (short) 4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.put(-1, (byte) '-'));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.put(4, (byte) '4'));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putInt(-1, 4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putInt(4, 4));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putLong(-1, 4L));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putLong(4, 4L));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putFloat(-1, 4f));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putFloat(4, 4f));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putDouble(-1, 4f));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.putDouble(4, 4f));

    // Draining the buffer sets position equal to limit, so every relative access below has zero
    // bytes to work with.
    while (buffer.hasRemaining()) {
      buffer.get();
    }

    // Now using relatives
    assertThrows(BufferUnderflowException.class, buffer::get);
    assertThrows(BufferUnderflowException.class, buffer::getChar);
    assertThrows(BufferUnderflowException.class, buffer::getShort);
    assertThrows(BufferUnderflowException.class, buffer::getInt);
    assertThrows(BufferUnderflowException.class, buffer::getLong);
    assertThrows(BufferUnderflowException.class, buffer::getFloat);
    assertThrows(BufferUnderflowException.class, buffer::getDouble);

    // The exception types asserted here are exactly those the buffer throws. Single-byte, array
    // and 8-bit string puts report overflow, while putChar joins the multi-byte puts below in
    // reporting underflow.
    assertThrows(BufferUnderflowException.class, () -> buffer.putChar('4'));
    assertThrows(BufferOverflowException.class, () -> buffer.put(((byte) '4')));
    assertThrows(BufferOverflowException.class, () -> buffer.put("4".getBytes()));
    assertThrows(BufferOverflowException.class, () -> buffer.put8BitString("4"));
    // Does not throw a BufferOverflowException, but rather a BufferUnderflowException
    assertThrows(BufferUnderflowException.class, () -> buffer.putShort((short) 4));
    assertThrows(BufferUnderflowException.class, () -> buffer.putInt(4));
    assertThrows(BufferUnderflowException.class, () -> buffer.putLong(4L));
    assertThrows(BufferUnderflowException.class, () -> buffer.putFloat(4f));
    assertThrows(BufferUnderflowException.class, () -> buffer.putDouble(4f));
  }

  /**
   * Relative put advances the position and absolute put does not, so 'X' lands at 0 and 'Y' at 6.
   */
  @Test
  public void put() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789abcdef".getBytes());

    buffer.put((byte) 'X');
    buffer.put(6, (byte) 'Y');
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("X12345Y789abcdef"));

    HeapBuffer toPut = HeapBuffer.wrap("----------".getBytes());

    // This copy consumes all 10 bytes of toPut and leaves 6 bytes of room. After toPut is rewound,
    // 10 bytes do not fit, and the content check shows the failed put wrote nothing.
    buffer.put(toPut);
    toPut.rewind();
    assertThrows(BufferOverflowException.class, () -> buffer.put(toPut));
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("----------abcdef"));

    /// little NIO journey
    ByteBuffer nioBuf = ByteBuffer.wrap("NIO".getBytes());

    // The relative put consumes all of "NIO". The (source, index, length) form then reads byte 1
    // of the source by index even though its position is exhausted, placing 'I' at 7.
    buffer.put(nioBuf);
    buffer.position(7);
    buffer.put(nioBuf, 1, 1);
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("NIO----I--abcdef"));

    byte[] plain = "ban".getBytes();

    // "ban" fills bytes 0-2, then offset/length copies "an" and then "a" from the same array,
    // building "banana".
    buffer.put(plain);
    buffer.put(plain, 1, 2);
    buffer.put(plain, 1, 1);
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("banana-I--abcdef"));

    buffer.put8BitString("some string     ");
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("some string     "));

    // 0x4162 is 'A','b'. The short, int and long take 2+4+8 = 14 bytes, and the last two spaces
    // remain from the previous string. longLo is sign-extended when widened in the OR, and 'r'
    // keeps its top bit clear, so the high half is unaffected.
    short aShort = (short) 0x4162;
    int anInt = beInt('e',' ','w','a');
    int longHi = beInt('s',' ','h','e');
    int longLo = beInt('r','e','!',' ');
    long aLong = ((long) longHi << 32) | longLo;
    buffer.putShort(aShort).putInt(anInt).putLong(aLong);
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("Abe was here!   "));
    assertThat(buffer.getShort(), is(aShort));
    assertThat(buffer.getInt(), is(anInt));
    assertThat(buffer.getLong(), is(aLong));

    buffer.rewind().put8BitString("some string     ");
    buffer.rewind();
    assertThat(buffer.toStringContent(), is("some string     "));
    // The absolute writes at 6, 2 and 0 reproduce the same byte layout as the chained relative
    // writes, and none of them moves the position.
    buffer.putLong(6, aLong);
    buffer.putInt(2, anInt);
    buffer.putShort(0, aShort);
    assertThat(buffer.toStringContent(), is("Abe was here!   "));
    assertThat(buffer.getLong(6), is(aLong));
    assertThat(buffer.getShort(0), is(aShort));
    assertThat(buffer.getInt(2), is(anInt));
  }

  /**
   * Packs four chars big-endian, with the first char in the highest byte, to give the int expected
   * for those ASCII bytes.
   */
  int beInt(char a, char b, char c, char d) {
     return a << 24 | b << 16 | c << 8 | d;
  }

  /**
   * Setting the limit below a mark at 5 discards the mark, so reset has nothing to return to.
   */
  @Test
  public void limitResetsMarkWhenLower() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());
    buffer.position(5);
    buffer.mark();
    buffer.limit(3);
    assertThrows(InvalidMarkException.class, buffer::reset);
  }

  @Test
  public void positionAndMark() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    assertThat(buffer.toStringContent(), is("0123456789"));

    assertThat(buffer.position(), is(0));
    // Moving to 3 and reading an int advances the position by 4 to 7.
    buffer.position(3);
    assertThat(buffer.toStringContent(), is("3456789"));
    buffer.getInt();
    assertThat(buffer.position(), is(7));
    assertThat(buffer.toStringContent(), is("789"));
    buffer.mark();
    // Moving the position below the mark at 7 discards it. The later mark at 2 survives the move
    // to 4, so reset returns to 2.
    buffer.position(2);
    assertThrows(InvalidMarkException.class, buffer::reset);
    buffer.mark();
    buffer.position(4);
    assertThat(buffer.toStringContent(), is("456789"));
    buffer.reset();
    assertThat(buffer.toStringContent(), is("23456789"));
    buffer.position(0);
    buffer.limit(1);
    assertThat(buffer.toStringContent(), is("0"));
  }

  @Test
  public void rewind() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());
    buffer.getInt();
    assertThat(buffer.position(), is(4));
    buffer.rewind();
    assertThat(buffer.position(), is(0));
  }

  /**
   * Split positions outside the buffer's range are rejected. split(8) hands bytes 8-9 to the new
   * buffer and lowers this buffer's limit to 8.
   */
  @Test
  public void split() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());
    assertThrows(IllegalArgumentException.class, () -> buffer.split(-1));
    assertThrows(IllegalArgumentException.class, () -> buffer.split(11));
    Buffer split = buffer.split(8);
    assertThat(split.toStringContent(), is("89"));
    assertThat(buffer.toStringContent(), is("01234567"));

    buffer.position(5);
    buffer.mark();

    // The new buffer covers bytes 3-7. The old position 5 maps to 2 inside it, so it shows "567"
    // until rewound. This buffer's limit drops to 3, below its position of 5, so it reads as empty
    // until rewound.
    Buffer secondSplit = buffer.split(3);
    assertThat(secondSplit.toStringContent(), is("567"));
    secondSplit.rewind();
    assertThat(secondSplit.toStringContent(), is("34567"));
    assertThat(buffer.toStringContent(), is(""));

    buffer.rewind();
    assertThat(buffer.toStringContent(), is("012"));

    // Splitting at 2 when the limit is 1 yields a buffer with no readable bytes.
    buffer.limit(1);
    assertThat(buffer.toStringContent(), is("0"));
    Buffer thirdSplit = buffer.split(2);
    assertThat(thirdSplit.toStringContent(), is(""));
  }

  /**
   * A byte-array get reads exactly the array's length. With 7 bytes left, a 30-byte request is
   * refused with underflow.
   */
  @Test
  public void readToBuf() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());
    byte[] smallBuffer = new byte[3];

    buffer.get(smallBuffer);

    assertThat(smallBuffer, is("012".getBytes()));

    byte[] tooLongBuffer = new byte[30];

    assertThrows(BufferUnderflowException.class, () -> buffer.get(tooLongBuffer));
  }

  /**
   * A ByteBuffer get fills the destination's remaining space, here 3. The 30-byte destination
   * fails with IndexOutOfBoundsException instead of underflow, and the position stays at 3, so the
   * ranged get puts '3','4' at indices 2-3.
   */
  @Test
  public void readToNioBuf() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());
    ByteBuffer smallBuffer = ByteBuffer.allocate(3);

    buffer.get(smallBuffer);

    assertThat(smallBuffer.array(), is("012".getBytes()));

    ByteBuffer tooLongBuffer = ByteBuffer.allocate(30);

    assertThrows(IndexOutOfBoundsException.class, () -> buffer.get(tooLongBuffer));

    buffer.get(tooLongBuffer, 2, 2);

    assertThat(tooLongBuffer.get(2), is((byte) '3'));
    assertThat(tooLongBuffer.get(3), is((byte) '4'));
  }

  /**
   * After compacting from position 5, the five unread bytes "56789" are what the buffer reports as
   * content.
   */
  @Test
  public void compactBuffer() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    buffer.position(5);
    buffer.compact();

    assertThat(buffer.toStringContent(), is("56789"));
  }

  /**
   * DEBUG_MODE is static, so it is saved and restored in finally to keep other tests from running
   * in debug mode. In debug mode, dispose records an exception whose message begins with the
   * disposal notice.
   */
  @Test
  public void debugDispose() {
    boolean oldDebugMode = HeapBuffer.DEBUG_MODE;

    HeapBuffer.DEBUG_MODE = true;
    try {
      StringHeapBuffer buffer = new StringHeapBuffer("Test");

      assertThat(buffer.getDisposeStackTrace(), is(nullValue()));

      buffer.dispose();

      assertThat(buffer.getDisposeStackTrace(),
                 hasMessage(containsString("HeapBuffer was disposed from")));
    } finally {
      HeapBuffer.DEBUG_MODE = oldDebugMode;
    }
  }

  /**
   * Exposes the protected disposeStackTrace field for the debug test. The constructor passes the
   * char count as the length, which equals the byte count for an ASCII payload such as "Test".
   */
  private static class StringHeapBuffer extends HeapBuffer {
    public StringHeapBuffer(String payload) {
      super(payload.getBytes(), 0, payload.length());
    }

    public Exception getDisposeStackTrace() {
      return disposeStackTrace;
    }
  }

  /**
   * Converting the whole buffer gives one 10-byte entry, and the (1, 3) range gives one 2-byte
   * entry. Passing an existing array yields two entries, so the conversion adds to the array it is
   * given.
   */
  @Test
  public void byteBufferArray() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    ByteBufferArray bufferArray = buffer.toByteBufferArray();

    assertThat(bufferArray.size(), is(1));
    assertThat(bufferArray.getInitialBufferSize(0), is(10));

    ByteBufferArray bufferArray2 = buffer.toByteBufferArray(1, 3);

    assertThat(bufferArray2.size(), is(1));
    assertThat(bufferArray2.getInitialBufferSize(0), is(2));

    ByteBufferArray bufferArray3 = buffer.toByteBufferArray(bufferArray2);

    assertThat(bufferArray3.size(), is(2));
  }

  /**
   * BufferArray conversion behaves like the ByteBufferArray case: one entry of 10 bytes, one of 2
   * for the (1, 3) range, and two entries after adding to an existing array.
   */
  @Test
  public void bufferArray() {
    HeapBuffer buffer = HeapBuffer.wrap("0123456789".getBytes());

    BufferArray bufferArray = buffer.toBufferArray();

    assertThat(bufferArray.size(), is(1));
    assertThat(bufferArray.getInitialBufferSize(0), is(10));

    BufferArray bufferArray2 = buffer.toBufferArray(1, 3);

    assertThat(bufferArray2.size(), is(1));
    assertThat(bufferArray2.getInitialBufferSize(0), is(2));

    BufferArray bufferArray3 = buffer.toBufferArray(bufferArray2);

    assertThat(bufferArray3.size(), is(2));
  }
}
