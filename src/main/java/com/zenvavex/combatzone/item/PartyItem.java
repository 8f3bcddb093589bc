package com.zenvavex.combatzone.item;

import com.zenvavex.combatzone.party.PartyManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Item that opens the party menu for the player using it.
 */
public class PartyItem extends Item {
    public PartyItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        // Only the server sends the menu; the client opens it when the packet arrives.
        if (!pLevel.m_5776_() && pPlayer instanceof ServerPlayer sp) {
            PartyManager.sendPartyMenu(sp);
        }
        return InteractionResultHolder.m_19092_(pPlayer.m_21120_(pUsedHand), pLevel.m_5776_());
    }
}
