// Find Bugs' Playwright reporter: prints what happens as one `@@fb {json}` line an event.
const plain = (text) => (text || '').replace(/\u001b\[[0-9;]*m/g, '');
const say = (event) => process.stdout.write('@@fb ' + JSON.stringify(event) + '\n');
const isAction = (step) => step.category === 'pw:api' || step.category === 'expect';

class FindBugsReporter {
  onBegin(config, suite) { this.suite = suite; }
  onTestBegin(test) { say({ type: 'testBegin', title: test.title }); }
  onStepBegin(test, result, step) {
    if (step.category === 'test.step') say({ type: 'stepBegin', title: step.title });
    else if (isAction(step)) say({ type: 'actionBegin', title: step.title });
  }
  onStepEnd(test, result, step) {
    const error = step.error ? plain(step.error.message) : null;
    if (step.category === 'test.step') say({ type: 'stepEnd', title: step.title, error });
    else if (isAction(step)) say({ type: 'actionEnd', title: step.title, error, durationMs: step.duration });
  }
  onTestEnd(test, result) {
    for (const error of result.errors) {
      say({ type: 'failed', message: plain(error.message), line: error.location ? error.location.line : null, snippet: error.snippet ? plain(error.snippet) : null });
    }
    say({ type: 'testEnd', status: result.status, durationMs: result.duration });
  }
  onError(error) { say({ type: 'error', message: plain(error.message) }); }
  onEnd(result) {
    const tests = this.suite ? this.suite.allTests() : [];
    const skipped = tests.length > 0 && tests.every((test) => test.outcome() === 'skipped');
    say({ type: 'end', status: skipped ? 'skipped' : result.status });
  }
  printsToStdio() { return true; }
}

module.exports = FindBugsReporter;
