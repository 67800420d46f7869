/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The Expressions view of a GDB session: one row for each of the platform's watch expressions,
 * with the columns Expression, Type, Value and Address. Type, value and address are read from
 * gdb when the rows are listed while the target is halted; a running target keeps the last ones.
 */
@SuppressWarnings("restriction")
class ExpressionRows implements IElementContentProvider, IElementLabelProvider, IColumnPresentationFactory, IModelProxyFactory {
	static final String PRESENTATION_ID = "org.eclipse.cdt.dsf.ui.expressionColumnPresentation"; //$NON-NLS-1$
	static final String[] COLUMNS = { "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME", //$NON-NLS-1$
			"org.eclipse.cdt.dsf.ui.COLUMN_ID__TYPE", //$NON-NLS-1$
			"org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE", //$NON-NLS-1$
			"org.eclipse.cdt.dsf.ui.COLUMN_ID__ADDRESS" }; //$NON-NLS-1$
	static final String[] HEADERS = { "Expression", "Type", "Value", "Address" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final Pattern ADDRESS = Pattern.compile("0x[0-9a-fA-F]+"); //$NON-NLS-1$

	/** One watch expression as a row: the texts of its four columns. */
	class Row implements IAdaptable {
		final String[] columns = { "", "", "", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getAdapter(Class<T> adapter) {
			return adapter.isInstance(ExpressionRows.this) ? (T) ExpressionRows.this : null;
		}
	}

	private final GdbDebugTarget fTarget;
	private final Map<IExpression, Row> fRows = new WeakHashMap<IExpression, Row>();
	private final Map<AbstractModelProxy, Boolean> fProxies = new WeakHashMap<AbstractModelProxy, Boolean>();

	ExpressionRows(GdbDebugTarget target) {
		fTarget = target;
	}

	private boolean isListed(IViewerUpdate update) {
		return update.getElement() == fTarget
				&& IDebugUIConstants.ID_EXPRESSION_VIEW.equals(update.getPresentationContext().getId());
	}

	private static IExpression[] expressions() {
		return DebugPlugin.getDefault().getExpressionManager().getExpressions();
	}

	private synchronized Row row(IExpression expression) {
		return fRows.computeIfAbsent(expression, e -> {
			Row row = new Row();
			row.columns[0] = e.getExpressionText();
			return row;
		});
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			update.setChildCount(isListed(update) ? expressions().length : 0);
			update.done();
		}
	}

	/** The rows are read from gdb before they are handed out, so their labels are ready. */
	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IExpression[] expressions = isListed(update) ? expressions() : new IExpression[0];
			int end = Math.min(expressions.length, update.getOffset() + update.getLength());
			evaluate(expressions, update.getOffset(), end, () -> {
				for (int i = update.getOffset(); i < end; i++) {
					update.setChild(row(expressions[i]), i);
				}
				update.done();
			});
		}
	}

	/** Reads rows from to end from gdb while the target is halted, then runs the continuation. */
	private void evaluate(IExpression[] expressions, int from, int end, Runnable then) {
		if (from >= end || !fTarget.isSuspended() || fTarget.isTerminated()) {
			then.run();
		} else {
			evaluate(row(expressions[from]), () -> evaluate(expressions, from + 1, end, then));
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			update.setHasChilren(isListed(update) && expressions().length > 0);
			update.done();
		}
	}

	@Override
	public void update(ILabelUpdate[] updates) {
		for (ILabelUpdate update : updates) {
			label(update, (Row) update.getElement());
		}
	}

	private static void label(ILabelUpdate update, Row row) {
		String[] ids = update.getColumnIds();
		if (ids == null) {
			update.setLabel(row.columns[0], 0);
		} else {
			for (int i = 0; i < ids.length; i++) {
				int c = column(ids[i]);
				if (c >= 0) {
					update.setLabel(row.columns[c], i);
				}
			}
		}
		update.done();
	}

	/** The position of the column id in COLUMNS, or -1. */
	private static int column(String id) {
		return Arrays.asList(COLUMNS).indexOf(id);
	}

	/** Reads the row's type and value (-var-create) and its address (&expression) from gdb. */
	private void evaluate(Row row, Runnable then) {
		String expression = row.columns[0].replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fTarget.command("-var-create - * \"" + expression + "\"", new DataRequestMonitor<MIInfo>(null, null) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected void handleCompleted() {
				Map<String, Object> results = getData() == null || getData().getMIOutput().getMIResultRecord() == null ? Map.of()
						: getData().getMIOutput().getMIResultRecord().getResults();
				row.columns[1] = isSuccess() ? String.valueOf(results.get("type")) : ""; //$NON-NLS-1$ //$NON-NLS-2$
				row.columns[2] = isSuccess() ? String.valueOf(results.get("value")) : getStatus().getMessage(); //$NON-NLS-1$
				if (isSuccess()) {
					fTarget.command("-var-delete " + results.get("name"), new DataRequestMonitor<MIInfo>(null, null)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				fTarget.command("-data-evaluate-expression \"&(" + expression + ")\"", new DataRequestMonitor<MIInfo>(null, null) { //$NON-NLS-1$ //$NON-NLS-2$
					@Override
					protected void handleCompleted() {
						Matcher address = ADDRESS.matcher(isSuccess()
								? String.valueOf(getData().getMIOutput().getMIResultRecord().getResults().get("value")) : ""); //$NON-NLS-1$ //$NON-NLS-2$
						row.columns[3] = address.find() ? address.group() : ""; //$NON-NLS-1$
						then.run();
					}
				});
			}
		});
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return new IColumnPresentation() {
			@Override
			public void init(IPresentationContext presentationContext) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public String[] getAvailableColumns() {
				return COLUMNS;
			}

			@Override
			public String[] getInitialColumns() {
				return COLUMNS;
			}

			@Override
			public String getHeader(String id) {
				int c = column(id);
				return c < 0 ? null : HEADERS[c];
			}

			@Override
			public ImageDescriptor getImageDescriptor(String id) {
				return null;
			}

			@Override
			public String getId() {
				return PRESENTATION_ID;
			}

			@Override
			public boolean isOptional() {
				return true;
			}
		};
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		return element == fTarget && IDebugUIConstants.ID_EXPRESSION_VIEW.equals(context.getId()) ? PRESENTATION_ID : null;
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		if (element != fTarget || !IDebugUIConstants.ID_EXPRESSION_VIEW.equals(context.getId())) {
			IModelProxyFactory platform = fTarget.getPlatformModelProxyFactory();
			return platform == null ? null : platform.createModelProxy(element, context);
		}
		AbstractModelProxy proxy = new AbstractModelProxy() {
		};
		synchronized (fProxies) {
			fProxies.put(proxy, Boolean.TRUE);
		}
		return proxy;
	}

	/** Has the Expressions views read the rows again. */
	void refresh() {
		synchronized (fProxies) {
			for (AbstractModelProxy proxy : fProxies.keySet()) {
				if (!proxy.isDisposed()) {
					proxy.fireModelChanged(new ModelDelta(fTarget, IModelDelta.CONTENT));
				}
			}
		}
	}
}
