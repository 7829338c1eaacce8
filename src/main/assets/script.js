// script of the page screen; the pages need none yet
