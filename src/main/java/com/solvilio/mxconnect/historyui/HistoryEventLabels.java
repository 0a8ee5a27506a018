/*
 * Maps each history event type to the short English label shown as a row title in the history
 * list.
 */
package com.solvilio.mxconnect.historyui;

import com.solvilio.mxconnect.history.model.HistoryEventType;

public class HistoryEventLabels
{
	
	/**
	 * Any type not listed falls to the default branch and gets an empty label, so the row title is
	 * blank rather than failing; a null eventType makes the enum switch throw
	 * NullPointerException.
	 */
	public static String labelFor(HistoryEventType eventType)
	{
		switch(eventType)
		{
			case DEVICE_CHANGE_DETECTED:
			{
				return "Device Change";
			}
			case INSUFFICIENT_BATTERY_LEVEL:
			{
				return "Low Battery Level";
			}

			case FIRMWARE_DOWNLOAD_SUCCEEDED:
			{
				return "FW Download OK";
			}
			case FIRMWARE_DOWNLOAD_FAILED:
			{
				return "FW Download Failed";
			}
			case FIRMWARE_VERSION_PARSE_FAILED:
			{
				return "FW Version Not Found";
			}
			case FIRMWARE_INSTALL_DMCC_STARTED:
			{
				return "FW Install Started";
			}
			case FIRMWARE_INSTALL_DMCC_ENDED:
			{
				return "FW Install Ended";
			}
			case FIRMWARE_INSTALL_SUCCEEDED:
			{
				return "FW Install Success";
			}
			case FIRMWARE_INSTALL_FAILED:
			{
				return "FW Install Failed";
			}


			case CONFIG_DOWNLOAD_SUCCEEDED:
			{
				return "Cfg Download OK";
			}
			case CONFIG_DOWNLOAD_FAILED:
			{
				return "Cfg Download Failed";
			}
			case CONFIG_UPLOAD_DMCC_STARTED:
			{
				return "Cfg Update Started";
			}
			case CONFIG_UPLOAD_SUCCEEDED:
			{
				return "Cfg Update Success";
			}
			case CONFIG_UPLOAD_FAILED:
			{
				return "Cfg Update Failed";
			}
			case APP_CONFIG_RECEIVED:
			{
				return "App Config Changed";
			}
			case DEVICE_CONNECTED:
			{
				return "Device Connected";
			}
			case DEVICE_DISCONNECTED:
			{
				return "Device Disconnected";
			}
			default:
			{
				return "";
			}
		}
	}
}
