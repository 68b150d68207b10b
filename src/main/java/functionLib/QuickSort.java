package functionLib;

/**
 * Sorting of int arrays in place.
 */
public class QuickSort {

	/**
	 * Sorts a[low..high] ascending, in place.
	 *
	 * @param a
	 *            the array
	 * @param low
	 *            first index of the range
	 * @param high
	 *            last index of the range (inclusive)
	 */
	public static void quickSort(int[] a, int low, int high) {
		// A range of zero or one element, including low > high, needs no work.
		while (low < high) {
			// The middle element as pivot keeps sorted input from taking quadratic time.
			int pivot = a[(low + high) >>> 1];
			int i = low, j = high;
			while (i <= j) {
				while (a[i] < pivot) {
					i++;
				}
				while (a[j] > pivot) {
					j--;
				}
				// Elements equal to the pivot are swapped too, which splits runs of duplicates
				// between both sides.
				if (i <= j) {
					int t = a[i];
					a[i] = a[j];
					a[j] = t;
					i++;
					j--;
				}
			}
			// Recurse into the smaller part and loop on the larger, so the stack stays shallow.
			if (j - low < high - i) {
				quickSort(a, low, j);
				low = i;
			} else {
				quickSort(a, i, high);
				high = j;
			}
		}
	}
}
