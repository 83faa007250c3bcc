// The place list that the suggest stand-in answers from, in place of Yandex's search servers:
// "title|subtitle|latitude|longitude", around Donetsk first, then the wider region, then far away.
package com.yandex.mapkit.search;

final class Places {
    static final String[] LIST = {
        "prospekt Lenina|Donetsk|48.0060|37.8010",
        "ploshchad Lenina|Donetsk|48.0031|37.8050",
        "ulitsa Artema|Donetsk|48.0159|37.8028",
        "bulvar Pushkina|Donetsk|48.0050|37.7980",
        "Donbass Arena|Donetsk, ulitsa Chelyuskintsev|48.0208|37.8097",
        "Zheleznodorozhnyi vokzal|Donetsk, ploshchad Kommunarov|48.0489|37.7425",
        "Park Shcherbakova|Donetsk|47.9946|37.7739",
        "ulitsa Lenina|Makeevka|48.0428|37.9616",
        "prospekt Lenina|Gorlovka|48.3006|38.0515",
        "prospekt Pobedy|Gorlovka|48.3110|38.0297",
        "prospekt Mira|Mariupol|47.0958|37.5433",
        "Leninskiy prospekt|Moskva|55.7000|37.5800",
        "ulitsa Lenina|Rostov-na-Donu|47.2357|39.7015",
        "prospekt Lenina|Lugansk|48.5740|39.3078",
        "Nevskiy prospekt|Sankt-Peterburg|59.9343|30.3351",
    };

    private Places() {}
}
