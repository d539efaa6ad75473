package com.melvador.edireader.validator;

import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentNode;

import java.util.Iterator;

/**
 * Used to 'fake out' an EdiModel so that some validation may be performed on
 * segments the model does not describe. Any element looked up in this segment
 * is treated as a simple alphanumeric element of length 1 to 100.
 */

public class FakeSegmentNode extends SegmentNode
{
  public FakeSegmentNode(String name)
  {
    super(name);
  }

  /**
   * Any id resolves, and the iterator is ignored. A fresh element is built on each call, so
   * lookups on this segment never fail.
   */
  @Override
  public AbstractElementInSegment findElement(String id, Iterator<AbstractElementInSegment> iterator)
  {
    return new FakeElementInSegment(id);
  }

  /**
   * With type AN and these limits, ElementDataValidator reports only values longer than 100
   * characters.
   */
  private static class FakeElementInSegment extends ElementInSegment
  {
    public FakeElementInSegment(String id)
    {
      super(id, null, 0, id, false);
      setDataType(DataType.AN);
      setMinimumLength(1);
      setMaximumLength(100);
    }

    @Override
    public boolean isComposite()
    {
      return false;
    }
  }
}
