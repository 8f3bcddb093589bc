/*
 * Client screen that shows a shooting range's weapon choices as icons in centred rows of up to
 * five and tells the server which one the player picked. The draw pass and the click pass each
 * rebuild the same grid from the NBT string list given to open. Clicking inside an icon's square
 * sends SelectShootingRangeWeaponPacket with the range id and that entry's NBT string, then closes
 * the screen.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectShootingRangeWeaponPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ShootingRangeScreen extends Screen {
	private final int rangeId;
	/**
	 * One NBT string per offered weapon; list order fixes each icon's grid slot and is what a
	 * click sends back.
	 */
	private final List<String> itemNbts;

	protected ShootingRangeScreen(int rangeId, List<String> itemNbts) {
		super(Component.m_237110_("combat_zone.shooting_range.title", rangeId));

		this.rangeId = rangeId;
		this.itemNbts = itemNbts;
	}

	public static void open(int rangeId, List<String> itemNbts) {
		Minecraft.m_91087_().m_91152_(new ShootingRangeScreen(rangeId, itemNbts));
	}

	@Override
	public void m_88315_(@Nonnull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(graphics);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFFFF);
		int cx = this.f_96543_ / 2;
		int cy = this.f_96544_ / 2;
		int spacing = 60;
		int perRow = 5;

		for (int i = 0; i < itemNbts.size(); i++) {
			int row = i / perRow;
			int col = i % perRow;

			// Center row
			int rowCount = Math.min(itemNbts.size() - row * perRow, perRow);
			// With 7 items, row 0 has rowCount 5, so x runs from cx - 120 to cx + 120 in 60-pixel
			// steps; row 1 has rowCount min(2, 5) = 2, so its icons sit at cx - 30 and cx + 30.
			int x = cx - (rowCount - 1) * spacing / 2 + col * spacing;
			// The vertical offset uses the row count minus one. With 7 items, (7 - 1) / 5 =
			// 1, so the rows sit at cy - 30 and cy + 30.
			int y = cy - ((itemNbts.size() - 1)/perRow) * spacing / 2 + row * spacing;

			String nbt = itemNbts.get(i);
			// The stack is decoded from its string again on every frame.
			ItemStack stack = GameData.nbtToStack(nbt);
			renderBtn(graphics, stack, x, y, mouseX, mouseY);
		}

		super.m_88315_(graphics, mouseX, mouseY, partialTicks);
	}

	private void renderBtn(@Nonnull GuiGraphics graphics, @Nonnull ItemStack icon, int x, int y, int mouseX, int mouseY) {
		// The 16-pixel icon is offset by 8 so it centres on (x, y); the hover box is a 30-pixel
		// square from x - 15 to x + 15 inclusive, the same test the click handler uses.
		graphics.m_280203_(icon, x - 8, y - 8);
		boolean hovered = mouseX >= x - 15 && mouseX <= x + 15 &&
				mouseY >= y - 15 && mouseY <= y + 15;

		if (hovered) {
			graphics.m_280509_(x - 15, y - 15, x + 15, y + 15, 0x50FFFFFF);
			List<Component> tip = new ArrayList<>();
			tip.add(icon.m_41786_());
			tip.add(Component.m_237115_("combat_zone.shooting_range.click_select"));
			graphics.m_280677_(this.f_96547_, tip, Optional.empty(), mouseX, mouseY);
		}
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		int cx = this.f_96543_ / 2;
		int cy = this.f_96544_ / 2;
		int spacing = 60;
		int perRow = 5;

		for (int i = 0; i < itemNbts.size(); i++) {
			int row = i / perRow;
			int col = i % perRow;

			// Center row
			int rowCount = Math.min(itemNbts.size() - row * perRow, perRow);
			// Same layout as the draw pass; spacing, perRow and centring must change in both
			// places or clicks stop matching the drawn icons.
			int x = cx - (rowCount - 1) * spacing / 2 + col * spacing;
			int y = cy - ((itemNbts.size() - 1)/perRow) * spacing / 2 + row * spacing;

			if (mouseX >= x - 15 && mouseX <= x + 15 && mouseY >= y - 15 && mouseY <= y + 15) {
				PacketHandler.INSTANCE.sendToServer(new SelectShootingRangeWeaponPacket(rangeId, itemNbts.get(i)));

				this.m_7379_();

				return true;
			}
		}

		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
