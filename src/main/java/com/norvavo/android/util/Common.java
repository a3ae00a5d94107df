package com.norvavo.android.util;

import java.lang.ref.Reference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;

/** A class of static utility functions. */
public final class Common {

  /** Don't instantiate. */
  private Common() {
  }

  /** @return The first non-null element in the given parameter array. */
  public static <T> T pick(T... items) {
    // Returns null both when every item is null and when no items are given.
    for (int i = 0; i < items.length; i++) {
      if (items[i] != null) {
        return items[i];
      }
    }
    return null;
  }
  
  /**
   * Searches through the given array and returns the index of the first element that equals
   * the given item by the <code>equals</code> method.
   * 
   * @param <T> The type of elements in the array.
   * @param array The array to search in.
   * @param item The item to search for.
   * @return The index of the first matching element, or -1, if no element matches the item.
   */
  public static <T> int indexOf(T[] array, T item) {
    // A null element throws NullPointerException here, since equals is called on the element, not
    // on the item.
    int index = 0;
    for (T element : array) {
      if (element.equals(item)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Tests if the given item is contained in the given array.
   * 
   * @param <T> The type of elements in the array.
   * @param array The array to be tested for the item.
   * @param item The item to be sought for in the array.
   * @return <code>true</code>, if the item is contained in the array, otherwise
   *          <code>false</code>.
   */
  public static <T> boolean contains(T[] array, T item) {
    return indexOf(array, item) >= 0;
  }
  
  /**
   * Removes given objects from the given list of references. An object from the list
   * will be removed if it is referenced to the given object or if it has been garbage-collected.
   * 
   * @param <T> The type of the object that the references in the list reference.
   * @param <R> The type of the references in the list.
   * @param references The list of references to remove from.
   * @param obj The object to remove references to.
   * @return <code>true</code> if at least one references has been removed.
   */
  public static <T, R extends Reference<T>> boolean removeFromReferencesList(List<R> references, T obj) {
    int removed = 0;
    Iterator<R> iterator = references.iterator();
    while (iterator.hasNext()) {
      T referencee = iterator.next().get();
      // Cleared references are pruned too, so this can return true even when obj was never in the
      // list.
      if (referencee == null || referencee == obj) {
        iterator.remove();
        removed++;
      }
    }
    return removed > 0;
  }

  /** @return The current timestamp in seconds as double. */
  public static double getCurrentTimestamp() {
    // Milliseconds divided by 1000.0 keep the fraction, so 1500 ms gives 1.5.
    return new Date().getTime() / 1000.0;
  }

  /**
   * This is a helper method to deal with the contract of a <code>CyclicBarrier</code> that may
   * throw an {@link java.lang.InterruptedException} or a
   * {@link java.util.concurrent.BrokenBarrierException}. Both are swallowed and reported as
   * <code>false</code>.
   * 
   * <p><em>This method never calls {@linkplain Thread#interrupt()}.</em>
   * 
   * @param barrier The barrier object to wait on.
   * @return <code>true</code>, if waiting <em>could</em> have been successfully finished,
   *          otherwise <code>false</code>.
   * @throws IllegalArgumentException If barrier is <code>null</code>.
   */
  public static boolean waitOnBarrier(CyclicBarrier barrier) {
    if (barrier == null) {
      throw new IllegalArgumentException("Barrier must not be null");
    }
    try {
      // The interrupt status is not restored when InterruptedException is caught, so callers
      // cannot see that the thread was interrupted.
      barrier.await();
      return true;
    } catch (InterruptedException e) {
      return false;
    } catch (BrokenBarrierException e) {
      return false;
    }
  }

  /**
   * This is a helper method to deal with the contract of a <code>CountdownLatch</code> that may
   * throw an {@link java.lang.InterruptedException}. On interruption, another attempt to wait on
   * the latch is made.
   *
   * <p><em>This method never calls {@linkplain Thread#interrupt()}.</em>
   *
   * @param latch The countdown-latch to wait on.
   */
  public static void waitOnLatch(CountDownLatch latch) {
    if (latch == null) {
      throw new IllegalArgumentException("Countdown latch must not be null");
    }
    // Loops until the latch reaches zero; an interrupted thread keeps waiting and its interrupt is
    // dropped.
    while (true) {
      try {
        latch.await();
        return;
      } catch (InterruptedException e) {
        // ignore and wait again
      }
    }
  }
}
