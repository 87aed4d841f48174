/*
 * Supplies a policy that never applies: apply returns false for any key and target, and the
 * provider hands out one shared instance whatever image info or alpha flag it gets.
 */
package app.policy;

import app.image.ImageInfo;

public class NonePolicy implements Policy {
    static final NonePolicy instance = new NonePolicy();
    private static final PolicyProvider provider = new ConstantPolicyProvider();

    public static PolicyProvider getProvider() {
        return provider;
    }

    @Override
    public boolean apply(Object key, Policy.Target target) {
        return false;
    }

    public static class ConstantPolicyProvider implements PolicyProvider {
        @Override
        public Policy create(ImageInfo imageInfo, boolean hasAlpha) {
            return NonePolicy.instance;
        }
    }
}
