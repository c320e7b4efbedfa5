package com.quanora.dil.communication.command;

/**
 * The command to upgrade the firmware on a specific module
 *
 */
public class UpgradModuleFirmwareCommand {
}
