// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Ids are the field names (the stand-in does not know which vanilla sound each is), except UI_BUTTON_CLICK. */
public class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("sound_event"));

    public static final SoundEvent f_11675_ = of("f_11675_");
    public static final SoundEvent f_11705_ = of("f_11705_");
    public static final SoundEvent f_11713_ = of("f_11713_");
    public static final SoundEvent f_11871_ = of("f_11871_");
    public static final Holder.Reference<SoundEvent> f_12208_ = ref("f_12208_");
    public static final Holder.Reference<SoundEvent> f_12210_ = ref("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12216_ = ref("f_12216_");
    public static final SoundEvent f_12275_ = of("f_12275_");
    public static final Holder.Reference<SoundEvent> f_12355_ = ref("f_12355_");
    public static final SoundEvent f_12395_ = of("f_12395_");
    /** UI_BUTTON_CLICK */
    public static final Holder.Reference<SoundEvent> f_12490_ = ref("ui.button.click");
    public static final SoundEvent f_12496_ = of("f_12496_");
    public static final SoundEvent f_144243_ = of("f_144243_");
    public static final SoundEvent f_215762_ = of("f_215762_");

    private static SoundEvent of(String id) { return SoundEvent.m_262824_(new ResourceLocation(id)); }
    private static Holder.Reference<SoundEvent> ref(String id) {
        return new Holder.Reference<>(ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id)), of(id));
    }
}
