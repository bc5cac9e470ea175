package com.netease.l10.cc;

/** The background player that VideoRenderV3 draws, at about 30 frames a second. */
public class CCWrapperBackGroundV3 extends CCWrapperBackGround {
}
