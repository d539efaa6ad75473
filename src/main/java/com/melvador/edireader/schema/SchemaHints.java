package com.melvador.edireader.schema;

import com.melvador.edireader.Plugin;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.plugin.PluginController;
import com.melvador.edireader.plugin.PluginControllerFactoryInterface;

/**
 * Gives an EDIReader the loops of a document from the model registered for it: each group under
 * the model's "top" group is a loop that begins with the group's first segment. A document
 * without a model gets no loops.
 */
public class SchemaHints implements PluginControllerFactoryInterface {
  private final EdiModelRegistry registry;

  public SchemaHints(EdiModelRegistry registry) {
    this.registry = registry;
  }

  @Override
  public PluginController create(String standard, String documentType) {
    final Plugin plugin = new Plugin(documentType);
    final EdiModel model = registry.findModel(documentType);
    // The structure of a model lies in its group named "top".
    final SegmentGroup top = model == null ? null : model.getComposite("top");
    if (top != null)
      addLoops(plugin, top, 1, "/");
    return new PluginController(plugin);
  }

  private static void addLoops(Plugin plugin, SegmentGroup group, int level, String context) {
    for (AbstractNode child : group.getChildren()) {
      if (child instanceof SegmentGroup && ((SegmentGroup) child).getFirstSegment() != null) {
        final SegmentGroup loop = (SegmentGroup) child;
        plugin.addLoop(loop.getFirstSegment().getName(), loop.getName(), level, context);
        addLoops(plugin, loop, level + 1, loop.getName());
      }
    }
  }
}
