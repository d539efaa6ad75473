package taldelin;

import java.util.List;

/**
 * The result of a split operation: how many interchanges it produced, and those interchanges.
 */
public interface SplitResult {

  int getCount();

  List getInterchanges();
}
