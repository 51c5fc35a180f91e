package com.mivorio.chikhchoadev786971.app893464;

class TrackInfo {
    String subtitle;
    String summary;
    String details;
}
