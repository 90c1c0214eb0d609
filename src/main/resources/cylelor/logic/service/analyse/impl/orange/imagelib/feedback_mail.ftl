<#ftl output_format="HTML">
<html>
<body>
<h1>Feedback zur Imagelib</h1>
<p>${text!""}</p>
<p>Von: ${(employee.name)!"-"}, ${(site.name)!"-"}</p>
<#if analysis??>
<table>
<tr><td>Version</td><td>${analysis.version!""}</td></tr>
<tr><td>A</td><td>${analysis.a_Score}</td></tr>
<tr><td>B</td><td>${analysis.b_Score}</td></tr>
<tr><td>C</td><td>${analysis.c_Score}</td></tr>
<tr><td>D</td><td>${analysis.d_Score}</td></tr>
<tr><td>Total</td><td>${analysis.totalScore}</td></tr>
<tr><td>Farben</td><td>${(analysis.colors![])?join(", ")}</td></tr>
<#-- the units are HTML, such as mm<sup>2</sup> -->
<tr><td>Fläche</td><td>${analysis.area} ${(analysis.areaUnit!"")?no_esc}</td></tr>
<tr><td>Max. Durchmesser</td><td>${analysis.maxDiameter} ${(analysis.maxDiameterUnit!"")?no_esc}</td></tr>
<tr><td>Maßstab</td><td>${analysis.scale} ${(analysis.scaleUnit!"")?no_esc}</td></tr>
</table>
<#else>
<p>Keine Analyse</p>
</#if>
</body>
</html>
