/*
 * Runs EDI input through the parser and a filter chain into a JsonAdapter that writes JSON to the
 * caller's writer. translate sets up optional pretty printing and schema hints, configures the
 * adapter from the inherited settings, and parses with each EDIReader the SourceReader yields,
 * between startInterchanges and endInterchanges. The finally block flushes and closes the writer,
 * adds the adapter's transaction count to a running total and drops the adapter.
 */
package com.melvador.edireader.format;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.json.ParserState;
import com.melvador.edireader.schema.SchemaHints;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.util.SourceReader;
import com.melvador.edireader.transform.ContentHandlerRedirector;
import com.melvador.edireader.transform.DecodingFilter;
import com.melvador.edireader.transform.LoopHierarchyFilter;
import com.melvador.edireader.transform.TransactionDispatcher;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Translates EDI input into JSON.
 */
public final class JsonTranslator extends ParserState {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
  /**
   * Running total across all translate calls on this instance.
   */
  private int transactionCount;
  private JsonAdapter adapter;
  private String adapterClassName;

  /**
   * Translates the EDI content of the reader and returns the JSON as a string.
   */
  public String translateToString(final Reader reader) {
    // translate closes this StringWriter in its finally block, but its content can still be read
    // afterwards.
    final StringWriter w = new StringWriter();
    translate(reader, w);
    return w.toString();
  }

  /**
   * SneakyThrows lets checked exceptions from parsing and writer calls propagate without a throws
   * clause.
   */
  @SneakyThrows
  public void translate(final Reader reader, Writer writer) {
    // Skips wrapping when the writer already indents, so output is not indented twice.
    final boolean indent = isPrettyPrint() && !(writer instanceof IndentingWriter);
    if (indent)
      writer = new IndentingWriter(writer);
    final InputSource input = new InputSource(reader);

    SchemaHints hints = null;
    final EdiModelRegistry schemaRegistry = getModel();
    if (schemaRegistry != null)
      hints = new SchemaHints(schemaRegistry);

    // The finally block sets adapter to null, so each call builds a new JsonAdapter on the writer
    // here.
    if (adapter == null)
      adapter = new JsonAdapter(writer);
    else {
      //noinspection ConstantConditions
      if (adapter == null)
        adapter = loadAdapter(adapterClassName);
      adapter.setWriter(writer);
    }
    adapter.setWriter(writer);
    adapter.setAnnotated(isAnnotated());
    adapter.setCompact(isCompact());
    adapter.setVerbose(isVerbose());
    adapter.startInterchanges();
    try {
      final SourceReader sourceReader = new SourceReader(input);
      EDIReader ediReader;
      // Each EDIReader from the SourceReader parses the same InputSource in turn, until nextReader
      // returns null.
      while ((ediReader = sourceReader.nextReader()) != null) {
        if (hints != null)
          ediReader.setPluginControllerFactory(hints);
        ediReader.setLoopAware(true);
        if (getConfig() != null)
          ediReader.setConfig(getConfig());
        final ContentHandlerRedirector contentHandlerRedirector = new ContentHandlerRedirector(ediReader, new TransactionDispatcher());
        final LoopHierarchyFilter loopHierarchyFilter = new LoopHierarchyFilter(adapter);
        // Events flow from the redirector through the optional DecodingFilter and the
        // LoopHierarchyFilter into the adapter.
        contentHandlerRedirector.setContentHandler(isDecoding()
            ? new DecodingFilter(loopHierarchyFilter)
            : loopHierarchyFilter);
        contentHandlerRedirector.parse(input);
        logger.debug("Transaction type {} {}",
            adapter.getDocType(),
            adapter.getLastVersion());
      }
      adapter.endInterchanges();
    } finally {
      // The writer is flushed and closed even when parsing throws.
      adapter.getWriter().flush();
      adapter.getWriter().close();
      transactionCount = transactionCount + adapter.getTransactionCount();
      adapter = null;
    }
  }

  /**
   * The class needs an accessible no-argument constructor; a missing class, a failed construction
   * or a class that is not a JsonAdapter each become a RuntimeException.
   */
  private static JsonAdapter loadAdapter(final String className) {
    Class klass = null;
    try {
      klass = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Unable to load JsonAdapter class " + className);
    }
    Object jsonAdapterObject = null;
    try {
      jsonAdapterObject = klass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException("Unable to create an instance of " + className, e);
    }
    if (!(jsonAdapterObject instanceof JsonAdapter))
      throw new RuntimeException(className + " does not inherit from JsonAdapter");
    return (JsonAdapter) jsonAdapterObject;
  }
}
