/*
 * Builds renderers and routes pointer input through a root view. Its untyped fields are cast
 * differently per use: lock is the monitor for build and finish and also the EventDispatcher, root
 * is both the SuspendingService and the HitTester, and layerView is the EventConverter and later
 * the created GraphicsLayerView. build chooses a backend by SDK level. On releases below 29 it
 * tries the reflection backend until one construction fails, then always uses the layer-backed
 * legacy backend.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.garvalio.comandero.R;

public final class GraphicsNodeFactory implements RendererFactory {

    /**
     * Static, so it is shared by all instances. Once a reflection backend fails to construct,
     * every later build below API 29 goes straight to the legacy backend without retrying.
     */
    public static boolean useNativeFallback;

    public Object lock;

    public Object root;

    public Object scratch;

    public Object layerView;

    // Guards against re-entrant dispatch.
    public boolean isRunning;

    static {
        useNativeFallback = true;
    }

    @Override
    public Renderer build() {
        Renderer renderer;
        // Choosing the backend and clearing the flag happen under one lock, so concurrent builds
        // do not interleave.
        synchronized (lock) {
            SuspendingService view = (SuspendingService) this.root;
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 29) {
                RenderApi29.prepare(view);
            }

            RenderBackend backend;
            if (sdk >= 29) {
                backend = new ModernRenderBackend();
            } else if (useNativeFallback) {
                try {
                    backend = new ReflectionRenderBackend((SuspendingService) this.root, new NodeSnapshotFactory(), new NodeCleanup());
                } catch (Throwable e) {
                    useNativeFallback = false;
                    backend = new LegacyRenderBackend(getOrCreateLayer((SuspendingService) this.root));
                }
            } else {
                backend = new LegacyRenderBackend(getOrCreateLayer((SuspendingService) this.root));
            }

            renderer = new Renderer(backend);
        }

        return renderer;
    }

    @Override
    public void finish(Renderer renderer) {
        synchronized (lock) {
            // Makes finish idempotent: onFinished runs at most once per renderer.
            if (!renderer.finished) {
                renderer.finished = true;
                renderer.onFinished();
            }

        }
    }

    /**
     * Returns a bitmask: bit 0 is the dispatcher's result, bit 1 means some consumed change moved,
     * and bit 2 means any change was consumed. For example, dispatch true, no movement and one
     * consumed change give 1 | 4 = 5. A re-entrant call returns 0.
     */
    public int layoutAndDispatch(ViewHolder rootCoordinator, SuspendingService root, boolean forceDispatch) {
        EventDispatcher dispatcher = (EventDispatcher) this.lock;
        HitResult hitResult = (HitResult) this.scratch;
        if (this.isRunning) {
            return 0;
        }

        int result;
        try {
            this.isRunning = true;

            ViewHolder converted = ((EventConverter) this.layerView).convert(rootCoordinator, root);
            ChangeList lookaheadNodesToPlace = (ChangeList) converted.changes;

            // Stays true only when no change is or was pressed, as with hover-only input. In that
            // case every change is hit-tested; otherwise only changes that just went down are.
            boolean needsFastUpdate = true;
            int size = lookaheadNodesToPlace.size();

            for (int i = 0; i < size; ++i) {
                PointerChange node = (PointerChange) lookaheadNodesToPlace.get(i);

                if (node.pressed || node.previousPressed) {
                    needsFastUpdate = false;
                    break;
                }
            }

            size = lookaheadNodesToPlace.size();

            for (int i = 0; i < size; ++i) {
                PointerChange change = (PointerChange) lookaheadNodesToPlace.get(i);
                if (needsFastUpdate || PointerChanges.changedToDown(change)) {
                    ((HitTester) this.root).hitTest(change.position, (HitResult) this.scratch, change.type, true);
                    if (!hitResult.path.isEmpty()) {
                        dispatcher.addHitPath(change.id, hitResult, PointerChanges.changedToDown(change));
                        hitResult.clear();
                    }
                }
            }

            // The flag is reused to hold the dispatcher's result, which becomes bit 0.
            needsFastUpdate = dispatcher.dispatch(converted, forceDispatch);

            boolean needRemeasure = false;
            size = lookaheadNodesToPlace.size();
            for (int i = 0; i < size; ++i) {
                PointerChange change = (PointerChange) lookaheadNodesToPlace.get(i);
                // Counts only changes that both moved and were consumed.
                if (!OffsetOps.areEqual(PointerChanges.positionChange(change, true), 0L) && change.isConsumed()) {
                    needRemeasure = true;
                    break;
                }
            }

            boolean anyConsumed = false;

            size = lookaheadNodesToPlace.size();
            for (int i = 0; i < size; ++i) {
                PointerChange change = (PointerChange) lookaheadNodesToPlace.get(i);
                if (change.isConsumed()) {
                    anyConsumed = true;
                    break;
                }
            }

            result = ((needsFastUpdate ? 1 : 0)
                    | ((needRemeasure ? 1 : 0) << 1))
                    | ((anyConsumed ? 1 : 0) << 2);

        } finally {
            // Resetting in finally means an exception from dispatch does not leave later calls
            // blocked by the re-entrancy check.
            this.isRunning = false;
        }

        return result;
    }

    public GraphicsLayerHost getOrCreateLayer(SuspendingService root) {
        // The layer is created once, with clipping disabled, tagged through a resource id and
        // added as the root's last child; later calls return the cached view.
        GraphicsLayerView existing = (GraphicsLayerView) this.layerView;
        if (existing == null) {
            Context context = root.getContext();
            GraphicsLayerView layer = new GraphicsLayerView(context);
            layer.setClipChildren(false);
            layer.setClipToPadding(false);
            layer.setTag(R.id.hide_graphics_layer_in_inspector_tag, Boolean.TRUE);
            root.addView(layer, -1);

            this.layerView = layer;
            return layer;
        }

        return existing;
    }
}
