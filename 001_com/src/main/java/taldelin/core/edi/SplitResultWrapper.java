package taldelin.core.edi;

import taldelin.SplitResult;

import com.melvador.edireader.m.n;

import java.util.List;

/**
 * Provides the result of a split operation.
 */
final class SplitResultWrapper implements SplitResult {

  private n delegate;

  SplitResultWrapper(n delegate) {
    this.delegate = delegate;
  }

  /**
   * Retrieves the number of interchanges contained in the split operation.
   *
   * @return the number of interchanges
   */
  public int getCount() {
    return delegate.a();
  }

  /**
   * Retrieves a list of the interchanges contained in the split operation.
   *
   * @return a list of interchanges
   */
  public List getInterchanges() {
    return delegate.b();
  }
}
