/*
 * FeatureLayoutFragment subclass that adds nothing; all behaviour is the parent's.
 */
package melnevex.libv3.ui.base.tab;

import melnevex.libv3.ui.feature.layout.FeatureLayoutFragment;

public class FeatureBooksFragment extends FeatureLayoutFragment {
}
