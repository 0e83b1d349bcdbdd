// Stand-in host's Mixin service bootstrap (not served here): names the service; nothing else to prepare.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getServiceClassName() {
        return StandinMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
