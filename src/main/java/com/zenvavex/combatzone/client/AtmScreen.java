/*
 * Lets the player send points from a balance, myPoints, to one receiver chosen from a list of
 * names, for a named arena. m_7856_ builds three widgets: a button that cycles through the
 * receivers, a digits-only amount field, and a transfer button. The transfer button checks the
 * typed amount against myPoints and, if it passes, sends a TransferPointsPacket to the server and
 * closes the screen. When receivers is empty, both buttons are made inactive. The balance shown is
 * the value given at construction and is not refreshed while the screen is open.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.TransferPointsPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AtmScreen extends Screen {
    private static final ResourceLocation ATM_TEXTURE = new ResourceLocation("combat_zone", "textures/gui/atm.png");
    
    private final String arenaName;
    private final int myPoints;
    /**
     * Used as given; receivers.get(0) and the modulo in the cycle button assume a non-null list.
     */
    private final List<String> receivers;
    
    /**
     * Index into receivers, advanced by the target button and read when a transfer is sent.
     */
    private int selectedReceiverIndex = 0;
    
    private Button targetButton;
    private EditBox amountField;
    private Button transferButton;

    public AtmScreen(String arenaName, int myPoints, List<String> receivers) {
        super(Component.m_237115_("combat_zone.ui.atm.title"));
        this.arenaName = arenaName;
        this.myPoints = myPoints;
        this.receivers = receivers;
    }

    /** Opens the ATM screen. */
    public static void open(String arenaName, int points, List<String> receivers) {
        Minecraft.m_91087_().m_91152_(new AtmScreen(arenaName, points, receivers));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // All widgets are placed relative to the centre of the screen, matching the panel drawn in
        // m_88315_.
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        
        // Target Player Selector
        this.targetButton = Button.m_253074_(
                receivers.isEmpty() ? Component.m_237115_("combat_zone.ui.atm.no_players") : Component.m_237113_(receivers.get(0)),
                b -> {
                    if (!receivers.isEmpty()) {
                        // Wraps around with modulo, so with three receivers the index goes 0, 1,
                        // 2, 0.
                        selectedReceiverIndex = (selectedReceiverIndex + 1) % receivers.size();
                        b.m_93666_(Component.m_237113_(receivers.get(selectedReceiverIndex)));
                    }
                }).m_252987_(centerX - 75, centerY - 20, 150, 20).m_253136_();
        if (receivers.isEmpty()) {
            // With no receivers there is nothing to cycle through, so the button is made inactive.
            this.targetButton.f_93623_ = false;
        }
        this.m_142416_(targetButton);
        
        // Amount Input Text Box
        this.amountField = new EditBox(this.f_96547_, centerX - 75, centerY + 10, 150, 20, Component.m_237115_("combat_zone.ui.atm.points_label"));
        // The regex accepts the empty string, so clearing the field is allowed, and together with
        // the six-character limit the largest value is 999999.
        this.amountField.m_94153_(s -> s.matches("\\d*")); // Only allow numbers
        this.amountField.m_94199_(6); // max length
        this.m_142416_(amountField);
        
        // Transfer Button
        this.transferButton = Button.m_253074_(Component.m_237115_("combat_zone.ui.atm.transfer_btn"), b -> {
            // An empty field does nothing at all, not even the red marker.
            if (!receivers.isEmpty() && !amountField.m_94155_().isEmpty()) {
                try {
                    int amt = Integer.parseInt(amountField.m_94155_());
                    // Zero and amounts above the balance known when the screen opened are refused
                    // on the client before any packet is built.
                    if (amt > 0 && amt <= myPoints) {
                        PacketHandler.INSTANCE.sendToServer(
                                new TransferPointsPacket(arenaName, receivers.get(selectedReceiverIndex), amt));
                        this.m_7379_(); // Close on success
                    } else {
                        amountField.m_94202_(0xFF0000); // red if failed
                    }
                } catch (NumberFormatException e) {
                    amountField.m_94202_(0xFF0000);
                }
            }
        }).m_252987_(centerX - 75, centerY + 40, 150, 20).m_253136_();
        transferButton.m_93666_(Component.m_237115_("combat_zone.ui.atm.transfer_btn"));
        
        if (receivers.isEmpty()) {
            this.transferButton.f_93623_ = false;
        }
        this.m_142416_(transferButton);
    }

    @Override
    public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
        // Escape closes the screen directly instead of passing through the base class.
        if (pKeyCode == 256) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(pKeyCode, pScanCode, pModifiers);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);
        
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Panel and header bar
        guiGraphics.m_280509_(centerX - 100, centerY - 80, centerX + 100, centerY + 70, 0xDD111111);
        guiGraphics.m_280509_(centerX - 100, centerY - 80, centerX + 100, centerY - 60, 0xFF333333);
        
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.atm.header"), centerX, centerY - 75, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("combat_zone.ui.atm.balance", myPoints), centerX, centerY - 45, 0xFFFFFF);
        
        // Labels
        guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.atm.target_player"), centerX - 75, centerY - 32, 0xAAAAAA);
        guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.atm.amount"), centerX - 75, centerY - 2, 0xAAAAAA);
        
        // Called last so the widgets draw on top of the panel and labels.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7043_() { return false; }
}
