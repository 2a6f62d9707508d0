/*
 * Growable bit set stored 64 bits per long word, with every method synchronized on the instance so
 * set and isSet can be called from different threads.
 */
package sse.ngts.common.core.util;

/**
 * 位图，置位超出长度时自动增长（加倍，不够则增至该位）。
 */
public class BitVector {
	private long[] words;
	private int size;

	public BitVector(int size) {
		this.size = size;
		// Rounds up to whole words: size 100 needs (100+63)>>6 = 2 longs.
		words = new long[(size + 63) >> 6];
	}

	/**
	 * 置位；负的位号（如序列号0对应的-1）不对应任何消息，忽略
	 */
	public synchronized void set(int index) {
		if (index < 0) {
			return;
		}
		if (index >= size) {
			// Doubles, or grows to index+1 if that is larger: size 100 with set(150) gives 200 and
			// 4 words, while set(500) gives 501 and 8 words. A size of 0 grows to index+1.
			int newSize = Math.max(size << 1, index + 1);
			long[] newWords = new long[(newSize + 63) >> 6];
			System.arraycopy(words, 0, newWords, 0, words.length);
			words = newWords;
			size = newSize;
		}
		// index>>6 picks the word and index&63 the bit in it, e.g. bit 70 is bit 6 of word 1.
		words[index >> 6] |= 1L << (index & 63);
	}

	/**
	 * 超出长度或负的位号为未置位
	 */
	public synchronized boolean isSet(int index) {
		if (index < 0 || index >= size) {
			return false;
		}
		return (words[index >> 6] & (1L << (index & 63))) != 0;
	}

	public synchronized int size() {
		return size;
	}

	/**
	 * from到to(含)的位是否全部置位
	 */
	public synchronized boolean isContinuousSet(int from, int to) {
		// An empty range (from > to) returns true; bits beyond size count as unset, so any range
		// reaching past size is false.
		for (int i = from; i <= to; i++) {
			if (!isSet(i)) {
				return false;
			}
		}
		return true;
	}
}
