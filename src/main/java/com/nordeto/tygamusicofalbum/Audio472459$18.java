package com.nordeto.tygamusicofalbum;

final class Audio472459$18 implements Runnable {
     final Audio472459 outer;

     final AudioItem item;

     Audio472459$18(Audio472459 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

     @Override
     public final void run() {
        outer.removeDialog(3);
        Audio472459.access$5300(outer);
        Audio472459.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472459.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
