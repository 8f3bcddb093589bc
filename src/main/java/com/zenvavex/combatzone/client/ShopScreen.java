/*
 * Client shop screen for one arena that draws priced items in a 9-wide slot grid inside a centred
 * 176 by 166 panel. Each slot is tinted by whether the player's points cover its price. Clicking
 * an affordable slot sends a BuyItemPacket naming the arena and slot index, then closes the
 * screen. An extra button requests the arena's upgrade shop instead. The draw and click methods
 * recompute the same slot positions independently from the panel corner.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.BuyItemPacket;
import com.zenvavex.combatzone.network.OpenShopPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.RequestUpgradeShopPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShopScreen extends Screen {

	private final String arenaName;
	private final int playerPoints;
	/**
	 * Entries are placed by their slotIndex, not by list order; playerPoints is the value given at
	 * open and isn't refreshed while the screen stays up.
	 */
	private final List<OpenShopPacket.ShopEntry> entries;

	public ShopScreen(String arenaName, int playerPoints, List<OpenShopPacket.ShopEntry> entries) {
		super(Component.m_237115_("combat_zone.ui.shop.title"));
		this.arenaName = arenaName;
		this.playerPoints = playerPoints;
		this.entries = entries;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		int startX = (this.f_96543_ - 176) / 2;
		int startY = (this.f_96544_ - 166) / 2;

		// Upgrades Shop Button
		this.m_142416_(Button.m_253074_(
				Component.m_237115_("combat_zone.ui.shop.upgrades_btn"),
				button -> {
					PacketHandler.INSTANCE.sendToServer(new RequestUpgradeShopPacket(arenaName));
					m_7379_();
				})
				.m_252987_(startX + 95, startY + 144, 75, 20)
				.m_253136_());
	}

	public static void open(String arenaName, int playerPoints, List<OpenShopPacket.ShopEntry> entries) {
		Minecraft.m_91087_().m_91152_(new ShopScreen(arenaName, playerPoints, entries));
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(graphics);

		int startX = (this.f_96543_ - 176) / 2;
		int startY = (this.f_96544_ - 166) / 2;

		// Background
		graphics.m_280509_(startX, startY, startX + 176, startY + 166, 0xCC000000);
		graphics.m_280637_(startX, startY, 176, 166, 0xFFAAAAAA);

		// Title
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, startY + 10, 0xFFFFFF);

		// Points
		Component pointsComp = Component.m_237110_("combat_zone.ui.shop.points", playerPoints);
		graphics.m_280430_(this.f_96547_, pointsComp, startX + 8, startY + 150, 0xFFFFFF);

		// Render Slots
		int slotSize = 18;
		int rowStart = startY + 30;
		int colStart = startX + 8;

		for (OpenShopPacket.ShopEntry entry : entries) {
			int row = entry.slotIndex / 9;
			int col = entry.slotIndex % 9;

			// The grid has an 18-pixel pitch with 16-pixel cells, e.g. slotIndex 11 gives row 1,
			// col 2, so x = startX + 44 and y = startY + 48.
			int x = colStart + col * slotSize;
			int y = rowStart + row * slotSize;

			// Render Slot Background
			boolean canAfford = playerPoints >= entry.price;
			int color = canAfford ? 0x4400FF00 : 0x44FF0000; // Green if affordable, Red if not
			graphics.m_280509_(x, y, x + 16, y + 16, color);
			graphics.m_280637_(x, y, 16, 16, 0xFF555555);

			// Render Item
			graphics.m_280203_(entry.stack, x, y);
			graphics.m_280370_(this.f_96547_, entry.stack, x, y);
		}

		// Tooltips
		for (OpenShopPacket.ShopEntry entry : entries) {
			int row = entry.slotIndex / 9;
			int col = entry.slotIndex % 9;

			int x = colStart + col * slotSize;
			int y = rowStart + row * slotSize;

			if (mouseX >= x && mouseX <= x + 16 && mouseY >= y && mouseY <= y + 16) {
				graphics.m_280509_(x, y, x + 16, y + 16, 0x44FFFFFF); // Highlight
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(entry.stack.m_41786_());
				tooltip.add(Component.m_237119_());
				tooltip.add(Component.m_237110_("combat_zone.ui.shop.price", entry.price));
				if (playerPoints < entry.price) {
					tooltip.add(Component.m_237115_("combat_zone.ui.shop.not_enough_points"));
				} else {
					tooltip.add(Component.m_237115_("combat_zone.ui.shop.click_to_buy"));
				}
				graphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
			}
		}

		super.m_88315_(graphics, mouseX, mouseY, partialTicks);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		int startX = (this.f_96543_ - 176) / 2;
		int startY = (this.f_96544_ - 166) / 2;
		int slotSize = 18;
		int rowStart = startY + 30;
		int colStart = startX + 8;

		for (OpenShopPacket.ShopEntry entry : entries) {
			int row = entry.slotIndex / 9;
			int col = entry.slotIndex % 9;

			int x = colStart + col * slotSize;
			int y = rowStart + row * slotSize;

			// The test includes both edges, so each slot takes 17 by 17 pixels; with duplicate
			// slot indexes the first matching entry in the list wins.
			if (mouseX >= x && mouseX <= x + 16 && mouseY >= y && mouseY <= y + 16) {
				// A click on an unaffordable slot sends nothing and falls through to the default
				// handler; only the arena name and slot index reach the server, not the price.
				if (playerPoints >= entry.price) {
					PacketHandler.INSTANCE.sendToServer(new BuyItemPacket(arenaName, entry.slotIndex));
					m_7379_();
					return true;
				}
			}
		}

		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
