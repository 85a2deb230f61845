/*
 * Adds nothing to UnityPlayerNativeActivity; MainActivity extends it for the Unity player.
 */
package com.galrozo.happy.hwgame;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
