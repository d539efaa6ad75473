package taldelin.core.edi;

import taldelin.SplitResult;

import com.melvador.edireader.splitter.SplitEdi;

import java.util.List;

/**
 * Provides the result of a split operation.
 */
final class SplitResultWrapper implements SplitResult {

  private SplitEdi delegate;

  SplitResultWrapper(SplitEdi delegate) {
    this.delegate = delegate;
  }

  /**
   * Retrieves the number of interchanges contained in the split operation.
   *
   * @return the number of interchanges
   */
  public int getCount() {
    return delegate.getCount();
  }

  /**
   * Retrieves a list of the interchanges contained in the split operation.
   *
   * @return a list of interchanges
   */
  public List getInterchanges() {
    return delegate.getInterchanges();
  }
}
