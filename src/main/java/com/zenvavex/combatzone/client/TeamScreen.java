/*
 * Client screen with two centred buttons that let the player join the blue or red team. Each
 * button sends a SelectTeamPacket carrying "BLUE" or "RED" to the server and then closes the
 * screen. The title is drawn 40 pixels above centre, before the widgets.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectTeamPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TeamScreen extends Screen {

    protected TeamScreen() {
        super(Component.m_237115_("combat_zone.ui.team.title"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new TeamScreen());
    }

	@Override
	protected void m_7856_() {
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;

		// The two 100-pixel buttons leave a 10-pixel gap at the centre: blue spans centerX - 105
		// to centerX - 5, red spans centerX + 5 to centerX + 105.
		this.m_142416_(Button.m_253074_(
				Component.m_237115_("combat_zone.ui.team.blue"),
				button -> {
					PacketHandler.INSTANCE.sendToServer(new SelectTeamPacket("BLUE"));
					m_7379_();
				})
				.m_252987_(centerX - 105, centerY - 10, 100, 20)
				.m_253136_());

		this.m_142416_(Button.m_253074_(
				Component.m_237115_("combat_zone.ui.team.red"),
				button -> {
					PacketHandler.INSTANCE.sendToServer(new SelectTeamPacket("RED"));
					m_7379_();
				})
				.m_252987_(centerX + 5, centerY - 10, 100, 20)
				.m_253136_());
	}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 40, 0xFFFFFFFF);
		super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
