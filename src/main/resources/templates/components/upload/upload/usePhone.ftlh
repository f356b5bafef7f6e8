<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>手机上传</title>
</head>
<body>
<#if fail??>
	<p>${fail}</p>
<#else>
	<form method="post" enctype="multipart/form-data" action="${springMacroRequestContext.contextPath}/components/upload/upload">
		<input type="file" name="file" accept="${accept}">
		<input type="hidden" name="paramJson" value='{"phone":true,"phoneWsId":"${phoneWsId}"}'>
		<button type="submit">上传</button>
	</form>
</#if>
</body>
</html>
