// Survey, screen and section objects as the native side calls them: it invokes these methods
// without checking they exist, so each builder fills in no-ops for the ones left out.
// Everything is set on the object itself (no prototypes). Uses makeEmitter (emitter.js).
function fillMethods(object, names) {
    for (var i = 0; i < names.length; i++) {
        if (typeof object[names[i]] !== 'function') {
            object[names[i]] = function () {};
        }
    }
    return object;
}

// Needs name and screenAfterScreen(screenOrNull); getScreenNamed(name) if a screen replaces itself.
function makeSurvey(survey) {
    return fillMethods(survey, ['configure', 'willAppear', 'didAppear', 'willDisappear',
        'didDisappear', 'cleanup', 'screenWillRewind']);
}

// The native screen asks processedSections() for its sections; by default that is the
// screen's sections array, without empty entries, each made a section.
function makeScreen(screen) {
    if (screen.driver === undefined) {
        screen.driver = 'Screen';
    }
    if (typeof screen.processedSections !== 'function') {
        screen.processedSections = function () {
            var sections = this.sections || [];
            var result = [];
            for (var i = 0; i < sections.length; i++) {
                if (sections[i]) {
                    result.push(makeSection(sections[i]));
                }
            }
            return result;
        };
    }
    fillMethods(screen, ['configure', 'willAppear', 'didAppear', 'willDisappear',
        'didDisappear', 'cleanup', 'didScroll']);
    return makeEmitter(screen);
}

function makeSection(section) {
    fillMethods(section, ['init', 'configure', 'refreshed', 'cleanup', 'getAnswer']);
    return makeEmitter(section);
}
