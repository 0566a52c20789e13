// Loaded by require('./main') inside function (module, exports) { ... }. It must launch a survey
// before it returns. Uses makeSurvey / makeScreen from lib/.

SurveyHost.jsNotificationHandler = function (name, userInfo) {
    var info;
    try {
        info = JSON.stringify(userInfo);
    } catch (e) {
        info = String(userInfo);
    }
    console.log('Native event: ' + name, info === undefined ? String(userInfo) : info);
};

var strings = {};
try {
    strings = SurveyHost.stringsForLocale('en-GB') || {};
} catch (e) {
    console.log('No strings for en-GB: ' + e);
}

function text(key, fallback) {
    return strings[key] != null ? String(strings[key]) : fallback;
}

var screens = {
    welcome: function () {
        return makeScreen({
            name: 'welcome',
            title: text('welcomeTitle', 'Welcome'),
            sections: [
                {
                    driver: 'TextSection',
                    text: text('welcomeText', 'Welcome to the app.'),
                    topMargin: 32,
                    leftMargin: 24,
                    rightMargin: 24,
                    interactable: false,
                    hasHighlights: false
                },
                {
                    driver: 'ButtonSection',
                    text: text('next', 'Next'),
                    width: 200,
                    height: 48,
                    topMargin: 32,
                    initiallyEnabled: true,
                    textColor: '#ffffff',
                    backgroundColor: '#34a8f7',
                    didGetTapped: function () {
                        this.screen.proxy.advance();
                    }
                }
            ]
        });
    },
    second: function () {
        return makeScreen({
            name: 'second',
            sections: [
                {
                    driver: 'TextSection',
                    text: text('secondText', 'Second screen'),
                    topMargin: 32,
                    leftMargin: 24,
                    rightMargin: 24,
                    interactable: false,
                    hasHighlights: false
                }
            ]
        });
    }
};

// The screen that follows each screen; the second screen is the last.
var nextScreenName = { welcome: 'second' };

SurveyHost.launchSurvey(makeSurvey({
    name: 'home',
    navigationBarColor: '#34a8f7',
    screenAfterScreen: function (screen) {
        var name = screen ? nextScreenName[screen.name] : 'welcome';
        return name ? screens[name]() : null;
    },
    getScreenNamed: function (name) {
        return screens[name] ? screens[name]() : null;
    }
}));
