// Lists the saved benchmark reports (GET /benchmark/reports) on the page.
function loadReports() {
  call('GET', '/benchmark/reports').then(function (text) {
    var list = document.getElementById('reports');
    list.innerHTML = '';
    JSON.parse(text).forEach(function (report) {
      var item = document.createElement('li');
      item.textContent = JSON.stringify(report);
      list.appendChild(item);
    });
  }, function (e) { document.getElementById('reports').textContent = e.message; });
}
