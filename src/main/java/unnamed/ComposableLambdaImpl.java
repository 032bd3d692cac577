/*
 * A three-argument composable function that wraps a modifier with a callback remembered per state
 * holder, and emits one layout node with a top-start, non-propagating box measure policy. It sets
 * the node's measure policy, locals, composite key hash and materialized modifier, then renders
 * content at offset inside that node. When the changed flags allow skipping, it skips to the group
 * end instead.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ComposableLambdaImpl implements Function3 {

    public final StateHolder state;

    public final ContentSpec modifier;

    public final Function2 content;

    public final long offset;

    public ComposableLambdaImpl(StateHolderImpl state, long offset, ContentSpec modifier, Function2 content) {
        this.state = state;
        this.offset = offset;
        this.modifier = modifier;
        this.content = content;
    }

    @Override
    public final Object invoke(Object modifierArg, Object composerArg, Object changedArg) {
        UiModifier receiver = (UiModifier) modifierArg;
        UiComposer composer = (UiComposer) composerArg;
        int changed = ((Number) changedArg).intValue();
        // If neither bit 2 nor bit 4 is set, the composer compares the receiver and records 4 if
        // it changed or 2 if it did not.
        if ((changed & 6) == 0) {
            changed |= composer.changed(receiver) ? 4 : 2;
        }
        // Masking with 19 keeps bits 1, 2 and 16. The second argument is false only when exactly
        // bits 2 and 16 are set, so for changed = 18 the body may be skipped.
        if (composer.shouldExecute(changed & 1, (changed & 19) != 18)) {
            StateHolder stateHolder = this.state;
            boolean result = composer.changed(stateHolder);
            Object value = composer.rememberedValue();
            // The callback is rebuilt when the state holder changed or nothing has been remembered
            // yet, which Sentinels.EMPTY marks.
            if (result || value == Sentinels.EMPTY) {
                value = new IndexedLambda(25, stateHolder);
                composer.updateRememberedValue(value);
            }
            UiModifier then = ModifierFactories.attachCallback(receiver, (Mapper) value);

            LayoutPolicy layoutModifier = BoxLayouts.measurePolicyFor(Alignments.TOP_START, false);
            int compoundKeyHash = ColorUtils.currentKeyHash(composer);
            LocalValues localMap = composer.currentLocals();
            UiModifier genericModifier = ModifierMaterializer.materialize(composer, then);

            NodeConstructor constructor = NodeSetters.CONSTRUCTOR;
            composer.startReusableNode();
            // A new node is created only while inserting; on recomposition the existing node is
            // reused.
            if (composer.inserting) {
                composer.createNode(constructor);
            } else {
                composer.useNode();
            }
            NodeUpdater.set(composer, NodeSetters.SET_MEASURE_POLICY, layoutModifier);

            NodeUpdater.set(composer, NodeSetters.SET_LOCALS, localMap);

            SetterFunction setInitBlock = NodeSetters.SET_COMPOSITE_KEY_HASH;
            // The key hash is written only on insert or when it differs from the remembered value,
            // so unchanged recompositions skip the setter.
            if (composer.inserting || !Intrinsics.areEqual(composer.rememberedValue(), compoundKeyHash)) {
                KeyHashUpdater.apply(compoundKeyHash, composer, compoundKeyHash, setInitBlock);
            }
            NodeUpdater.set(composer, NodeSetters.SET_MODIFIER, genericModifier);

            ContentLayouts.render(offset, this.modifier, this.content, composer, 0);

            composer.endNode(true);
        } else {
            composer.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }
}
