#!/usr/bin/env python3
"""Stand-in for the alarm-monitoring portal's server (the app's https://<host>/mobile/... and /app/... API), and with
it for the SMS gateway's outbox (the login code goes to a file), Pushy's register API (api.pushy.me /register and
/devices/auth) and the cameras' HTTP snapshot endpoints (Hikvision PSIA, Intelbras snapshot.cgi, D-Guard camera.cgi), with Basic credentials, or Digest for a camera
whose data has "digest": true.
Python 3 standard library only; for tests and trials on this machine.

Start from the project root (as root, for port 443), after `sh stubs/portal/gencert.sh target/portal`:
    python3 stubs/portal/server.py --cert target/portal/cert.pem --key target/portal/key.pem --data stubs/portal/data.json
Options (or environment variables): --cert/PORTAL_CERT, --key/PORTAL_KEY, --data/PORTAL_DATA (default: data.json
beside this file), --outbox/PORTAL_OUTBOX (default target/portal/outbox.txt), --port (443), --camera-port (default:
"portaCameras" of the data, 8554). It prints "portal pronto" when both ports listen.

- HTTPS on 127.0.0.1:443 for every host; plain HTTP on 127.0.0.1:<camera port> (camera snapshots). Both route on the
  LAST path segment, whatever the host and prefix (/app/getAccounts = /mobile/getAccounts = getAccounts).
- Bodies (and GET query strings) are read as form values: split on '&', then on the first '=', each part URL-decoded.
- The state is loaded from the data file at start and kept in memory; requests change it.
- SMS: getToken appends "<telefone> <texto com o código>" as one line to the outbox file (emptied at start and reset).
- GET of a path whose last segment names a file in img/ (photos, inspection photos) answers that PNG.
Test-only control endpoints:
    POST /__reset            reload the data file, forget tokens/alarms/panics/records, empty the outbox
    GET  /__state            the whole state as JSON (accounts as changed, tokens and codes, alarmes, panicos, registros)
    POST /__versao           ultimaVersao=<v>: the version of the app the portal announces (consultaVersaoApp)
    POST /__alarme           idConta=<id>&tipo=<NARM|VIOLACAO|DESARMADOFORAHORA|ARMADOFORAHORA|BATERIABAIXA|AC|
                             FALHACOMUNICACAO|PANICOFORABASE|INSPETOR|MENSAGEM|CLEAR> [&noParticao &noZona &idMsg &token
                             &tipoResposta &mensagem &idMessagePanico]: the central raises an alarm (or inspector answer,
                             message, clear) as a panel would; answers the push payload (String extras for PushReceiver)
    POST /__concluirPanico   idMessagePanico=<id> (or idConta=<id>: all its open panics): the central closes the panic
    POST /__conta            idConta=<id>&<campo>=<JSON value>... (e.g. servicos=[]): the central changes the account's
                             data; remover=1 closes the account (its requests then answer ERRO)
"""
import argparse
import base64
import hashlib
import json
import os
import random
import re
import secrets
import ssl
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_plus, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
IMG = os.path.join(AQUI, 'img')
LOCK = threading.RLock()
CFG = {}
S = {}
ROTAS = {}
MESES = ['Janeiro', 'Fevereiro', 'Março', 'Abril', 'Maio', 'Junho', 'Julho', 'Agosto', 'Setembro', 'Outubro',
         'Novembro', 'Dezembro']
CAMPOS_CONTA = ('idConta', 'nomeConta', 'temMakaw', 'temPanico', 'temCamera', 'temOs', 'temHistorico', 'temBoleto',
                'temSac', 'temPlano', 'temAutomacao', 'temPgm', 'temComercial', 'temEmergencia', 'temPaneVeicular',
                'temEntradaSegura', 'temEntradaAssistida', 'temContrato', 'pushAtiva', 'temProvidencia', 'temUsuario',
                'temZona', 'temFoto', 'moduloAutomacao', 'particoes', 'cameras')
EVENTO = {'idProvidencia': 0, 'numeroUsuario': 0, 'nomeUsuario': '', 'numeroZona': 0, 'nomeZona': '',
          'numeroParticao': 0, 'nomeParticao': '', 'alarmeMensagem': 'M'}
TEXTO_ALARME = {'NARM': 'Não armado no horário programado', 'VIOLACAO': 'Disparo de alarme',
                'DESARMADOFORAHORA': 'Desarmado fora do horário', 'ARMADOFORAHORA': 'Armado fora do horário',
                'BATERIABAIXA': 'Bateria baixa', 'AC': 'Falha de energia elétrica',
                'FALHACOMUNICACAO': 'Falha de comunicação', 'PANICOFORABASE': 'Contato em pânico fora da base'}


class Reply(Exception):
    """Ends a handler early with this JSON reply (a refusal the app expects)."""
    def __init__(self, body):
        super().__init__(body)
        self.body = body


def rota(*nomes):
    def registra_rota(f):
        for n in nomes:
            ROTAS[n] = f
        return f
    return registra_rota


# ---------------------------------------------------------------- state and helpers

def carregar():
    with open(CFG['data'], encoding='utf-8') as f:
        dados = json.load(f)
    S.clear()
    S.update(dados)
    S.update(tokens={}, alarmes={}, panicos={}, registros=[], pushy={}, seq=10000)
    os.makedirs(os.path.dirname(os.path.abspath(CFG['outbox'])), exist_ok=True)
    open(CFG['outbox'], 'w').close()


def campos(texto):
    p = {}
    for par in texto.split('&'):
        if par:
            k, _, v = par.partition('=')
            p[unquote_plus(k)] = unquote_plus(v)
    return p


def agora():
    return time.strftime('%d/%m/%Y %H:%M')


def novo_id():
    S['seq'] += 1
    return S['seq']


def digitos(s):
    return ''.join(ch for ch in s or '' if ch.isdigit())


def reais(v):
    return 'R$ ' + f'{v:,.2f}'.replace(',', '_').replace('.', ',').replace('_', '.')


def conta_por_id(i):
    return next((c for c in S['contas'] if c['idConta'] == i), None)


def telefone(numero):
    return next(f for f in S['telefones'] if f['telefone'] == numero)


def telefone_do_token(p):
    t = S['tokens'].get(p.get('token'))
    return telefone(t['telefone']) if t and t['validado'] else None


def particao(c, no):
    return next((x for x in c['particoes'] if x['noParticao'] == no), None)


def contexto(p, token=True):
    """(telefone, conta) of a request: NOTOKEN for an unknown token, ERRO for an account not found or not its own."""
    fone = telefone_do_token(p) if token else None
    if token and not fone:
        raise Reply({'message': 'NOTOKEN'})
    c = conta_por_id(p.get('idConta'))
    if not c or (fone and c['idConta'] not in fone['contas']):
        raise Reply({'message': 'ERRO'})
    return fone, c


def confere_senha(c, senha):
    if senha == c['senha']:
        return 'OK'
    return 'COACAO_PASSWORD' if senha == c['senhaCoacao'] else 'WRONG_PASSWORD'


def registra(tipo, p, fone=None, **extra):
    S['registros'].append(dict({'tipo': tipo, 'hora': agora(), 'idConta': p.get('idConta'),
                                'telefone': fone and fone['telefone']}, **extra))


def providencia(c, id_alarme, texto):
    c['providencias'].setdefault(str(id_alarme), []).append(texto)


def evento(c, descricao, alarme=False, fone=None, part=None, zona=None, id_msg=None, providencias=None):
    """Adds an event at the top of the account's history (newest first); with providencias it opens a list of them."""
    e = {'idMsg': id_msg or novo_id(), 'dataHora': agora(), 'descricaoEvento': descricao,
         'alarmeMensagem': 'A' if alarme else 'M'}
    if fone:
        e.update(numeroUsuario=0, nomeUsuario=fone['nome'])
    if part:
        e.update(numeroParticao=int(part['noParticao']), nomeParticao=part['nome'])
    if zona:
        e.update(numeroZona=zona['numero'], nomeZona=zona['nome'])
    if providencias:
        e['idProvidencia'] = e['idMsg']
        c['providencias'][str(e['idMsg'])] = list(providencias)
    c['eventos'].insert(0, e)
    return e


def alarme(p, c, chave='idMsg'):
    a = S['alarmes'].get(p.get(chave))
    if not a or a['idConta'] != c['idConta']:
        raise Reply({'message': 'ERRO'})
    return a


def alarme_em_tratamento(p):
    """Token, account and open alarm of an alarm-screen request; IGNORAR once someone else has it or it is closed."""
    fone, c = contexto(p)
    a = alarme(p, c)
    if a['status'] != 'ABERTO' or a['aceitoPor'] not in (None, fone['telefone']):
        raise Reply({'message': 'IGNORAR'})
    return fone, c, a


# ---------------------------------------------------------------- login and start

@rota('getToken')
def get_token(p):
    d = digitos(p.get('telefone'))
    fone = next((f for f in S['telefones'] if d and d.endswith(f['telefone'])), None)
    if not fone:
        return {'message': 'ERRO', 'error_message': 'Telefone não cadastrado'}
    token, codigo = secrets.token_hex(16), '%03d-%03d' % (random.randrange(1000), random.randrange(1000))
    S['tokens'][token] = {'telefone': fone['telefone'], 'codigo': codigo, 'validado': False, 'registrationId': ''}
    with open(CFG['outbox'], 'a', encoding='utf-8') as f:
        f.write(f"{fone['telefone']} {S['empresa']['nomeEmpresa']}: seu código de acesso é {codigo}\n")
    return {'message': 'OK', 'token': token, 'nomeEmpresa': S['empresa']['nomeEmpresa']}


@rota('validaCode')
def valida_code(p):
    t = S['tokens'].get(p.get('token'))
    if not t:
        return {'message': 'NOTOKEN'}
    if digitos(p.get('code')) != digitos(t['codigo']):
        return {'message': 'ERRO'}
    t['validado'] = True
    return {'message': 'OK', 'code': t['codigo'], 'idEmpresa': S['empresa']['idEmpresa']}


@rota('registration')
def registration(p):
    if not telefone_do_token(p):
        return {'message': 'NOTOKEN'}
    S['tokens'][p['token']]['registrationId'] = p.get('registrationId')
    return {'message': 'OK'}


@rota('getAccounts')
def get_accounts(p):
    fone = telefone_do_token(p)
    if not fone:
        return {'message': 'NOTOKEN', 'error_message': 'Token inválido'}
    if p.get('registrationId') not in (None, '', 'null'):
        S['tokens'][p['token']]['registrationId'] = p['registrationId']
    return {'message': 'OK', 'contas': [{k: conta_por_id(i)[k] for k in CAMPOS_CONTA} for i in fone['contas']]}


@rota('validaSenhaMobile')
def valida_senha(p):
    fone = telefone_do_token(p)
    if not fone:
        return {'message': 'NOTOKEN'}
    ok = any(conta_por_id(i)['senha'] == p.get('senha') for i in fone['contas'])
    return {'message': 'OK' if ok else 'ERRO'}


@rota('trocarSenhaMobile')
def trocar_senha(p):
    """tipoSenha 0 sets the user's password, 1 the duress password, on every account of the phone."""
    fone = telefone_do_token(p)
    if not fone:
        return {'message': 'NOTOKEN'}
    senha = p.get('senha', '')
    if len(senha) < 4 or senha == 'null':
        return {'message': 'ERRO'}
    for i in fone['contas']:
        conta_por_id(i)['senhaCoacao' if p.get('tipoSenha') == '1' else 'senha'] = senha
    registra('trocarSenha', p, fone, tipoSenha=p.get('tipoSenha'))
    return {'message': 'OK'}


def status_particao(c, no):
    x = c and particao(c, no)
    if not x:
        return {'message': 'ERRO', 'liberaArmeDesarme': '1'}
    return {'message': 'OK', 'armadoDesarmado': int(x['armadoDesarmado']), 'liberaArmeDesarme': x.get('liberaArmeDesarme', '1')}


@rota('consultaVersaoApp')
def consulta_versao(p):
    _, c = contexto(p, token=False)
    return {'message': 'OK', 'ultimaVersao': S['ultimaVersao'], 'statusParticao': status_particao(c, p.get('noParticao'))}


@rota('armadoDesarmado')
def armado_desarmado(p):
    return status_particao(conta_por_id(p.get('idConta')), p.get('noParticao'))


@rota('automacao')
def automacao(p):
    """acao GET lists the PGMs; acao COMANDO: 1/2 arm/disarm partition `parametro`, 6/7 all partitions,
    3 bypasses the zones idZonasSelecionadas, 4/5 switch PGM `parametro` on/off."""
    fone, c = contexto(p)
    acao, cmd, par = p.get('acao'), p.get('comando'), p.get('parametro')
    if acao == 'GET':
        return {'message': 'OK', 'acao': 'GET', 'modulo': c['moduloAutomacao'], 'countPgm': len(c['pgms']),
                'pgms': [{'nomePgm': x['nomePgm'], 'noPgm': x['noPgm']} for x in c['pgms']]}
    res = confere_senha(c, p.get('senha'))
    if res == 'WRONG_PASSWORD':
        return {'message': res, 'acao': acao}
    if cmd in ('1', '2', '6', '7'):
        alvo = c['particoes'] if cmd in ('6', '7') else [x for x in [particao(c, par)] if x]
        if not alvo:
            return {'message': 'ERROR', 'acao': acao, 'descricao': 'Partição não encontrada'}
        armar = cmd in ('1', '6')
        for x in alvo:
            x['armadoDesarmado'] = '1' if armar else '0'
            evento(c, 'Armado pelo aplicativo' if armar else 'Desarmado pelo aplicativo', fone=fone, part=x)
        a = S['alarmes'].get(p.get('idMsg'))
        if a:
            a['status'] = 'TRATADO'
            providencia(c, a['idMsg'], 'Cliente armou pelo aplicativo')
    elif cmd == '3':
        zonas = [z for z in c['zonas'] if str(z['id']) in p.get('idZonasSelecionadas', '').split(',')]
        if not zonas:
            return {'message': 'ERROR', 'acao': acao, 'descricao': 'Nenhuma zona selecionada'}
        for z in zonas:
            z['anulada'] = 1
        evento(c, 'Zonas anuladas pelo aplicativo: ' + ', '.join(z['nome'] for z in zonas), fone=fone)
    elif cmd in ('4', '5'):
        pgm = next((x for x in c['pgms'] if x['noPgm'] == par), None)
        if not pgm:
            return {'message': 'ERROR', 'acao': acao, 'descricao': 'Saída não encontrada'}
        pgm['ligada'] = 1 if cmd == '4' else 0
        evento(c, pgm['nomePgm'] + (' ligado' if cmd == '4' else ' desligado') + ' pelo aplicativo', fone=fone)
    else:
        return {'message': 'ERROR', 'acao': acao, 'descricao': 'Comando inválido'}
    registra('automacao', p, fone, comando=cmd, parametro=par, coacao=res == 'COACAO_PASSWORD')
    return {'message': res, 'acao': acao, 'descricao': 'Central acatou o comando'}


@rota('habilitaDesabilitaNotificacao')
def notificacao(p):
    try:
        fone, c = contexto(p)
    except Reply as r:
        return dict(r.body, situacao=int(p.get('ativaDesativa') == '1'))
    c['pushAtiva'] = int(p.get('ativaDesativa') == '1')
    registra('notificacao', p, fone, pushAtiva=c['pushAtiva'])
    return {'message': 'OK'}


@rota('entradaAssistida')
def entrada_assistida(p):
    fone, c = contexto(p)
    evento(c, 'Entrada assistida solicitada pelo aplicativo', fone=fone)
    registra('entradaAssistida', p, fone)
    return {'message': 'OK'}


# ---------------------------------------------------------------- alarm handling

@rota('aceitarAlarme')
def aceitar_alarme(p):
    fone, c, a = alarme_em_tratamento(p)
    a['aceitoPor'] = fone['telefone']
    providencia(c, a['idMsg'], f"Alarme aceito por {fone['nome']} pelo aplicativo")
    registra('aceitarAlarme', p, fone, idMsg=a['idMsg'])
    return {'message': 'OK'}


@rota('ignorarTratamento')
def ignorar_tratamento(p):
    fone, c, a = alarme_em_tratamento(p)
    a.update(status='IGNORADO', aceitoPor=fone['telefone'])
    providencia(c, a['idMsg'], f"{fone['nome']} dispensou a ordem de serviço pelo aplicativo")
    registra('ignorarTratamento', p, fone, idMsg=a['idMsg'])
    return {'message': 'OK'}


@rota('gerarOs')
def gerar_os(p):
    fone, c, a = alarme_em_tratamento(p)
    a.update(status='OS', aceitoPor=fone['telefone'])
    providencia(c, a['idMsg'], 'Ordem de serviço solicitada pelo cliente: ' + p.get('motivo', ''))
    evento(c, 'Ordem de serviço aberta: ' + p.get('motivo', ''), fone=fone)
    registra('os', p, fone, idMsg=a['idMsg'], motivo=p.get('motivo'))
    return {'message': 'OK'}


@rota('getUltimaLocalizacaoPanico')
def ultima_localizacao(p):
    a = S['alarmes'].get(p.get('idMsg'), {})
    pan = S['panicos'].get(p.get('idMsg')) or S['panicos'].get(a.get('panico'))
    if not pan or not pan['locais']:
        return {'message': 'SEMLOCALIZACAO'}
    e = conta_por_id(pan['idConta'])['endereco']
    return dict(pan['locais'][-1], message='OK', ruaEstimada=e['rua'], numeroEstimado=e['numero'],
                bairroEstimado=e['bairro'], cidadeEstimada=e['cidade'], estadoEstimado=e['estado'])


@rota('prorrogacao')
def prorrogacao(p):
    fone, c, a = alarme_em_tratamento(p)
    res = confere_senha(c, p.get('senha'))
    if res == 'WRONG_PASSWORD':
        return {'message': res}
    tempo = p.get('tempo')
    a.update(status='PRORROGADO', aceitoPor=fone['telefone'])
    providencia(c, a['idMsg'], 'Cliente não prorrogou o horário hoje' if tempo == 'N'
                else f'Cliente prorrogou o horário em {tempo} minutos')
    registra('prorrogacao', p, fone, idMsg=a['idMsg'], tempo=tempo, coacao=res == 'COACAO_PASSWORD')
    return {'message': res}


@rota('cameraMulti')
def camera_multi(p):
    _, c = contexto(p, token=False)
    return {'message': 'OK', 'countCameras': len(c['cameras']), 'cameras': c['cameras']}


@rota('disparo')
def disparo(p):
    """acao GETZONAS: violated zones; GETDESARMADO: last arm/disarm; OK (password): client is safe; INSPETOR."""
    fone, c = contexto(p)
    a = alarme(p, c)
    acao = p.get('acao')
    if acao == 'GETZONAS':
        zonas = [z for z in c['zonas'] if z['violada'] and a['noParticao'] in ('-1', str(z['numeroParticao']))]
        return {'message': 'OK', 'acao': acao,
                'zonas': '\n'.join(f"Zona {z['numero']} - {z['nome']}" for z in zonas) or 'Nenhuma zona violada'}
    if acao == 'GETDESARMADO':
        nome = 'Armado' if a['tipo'] == 'ARMADOFORAHORA' else 'Desarmado'
        e = next((dict(EVENTO, **e) for e in c['eventos'] if e['descricaoEvento'].startswith(nome)), None)
        return {'message': 'OK', 'acao': acao, 'desarmado': f"{e['descricaoEvento']} por {e['nomeUsuario'] or 'usuário'}"
                f" em {e['dataHora']}" if e else 'Nenhuma informação disponível'}
    res = 'OK'
    if acao == 'OK':
        res = confere_senha(c, p.get('senha'))
        if res == 'WRONG_PASSWORD':
            return {'message': res}
        a.update(status='TRATADO', aceitoPor=fone['telefone'])
        providencia(c, a['idMsg'], 'Cliente informou pelo aplicativo que está tudo bem')
    elif acao == 'INSPETOR':
        a.update(status='INSPETOR', aceitoPor=fone['telefone'])
        providencia(c, a['idMsg'], 'Cliente solicitou o envio de um inspetor')
    else:
        return {'message': 'ERRO'}
    registra('disparo', p, fone, idMsg=a['idMsg'], acao=acao, coacao=res == 'COACAO_PASSWORD')
    return {'message': res, 'acao': acao}


@rota('inspecao')
def inspecao(p):
    _, c = contexto(p, token=False)
    a = alarme(p, c, 'idProvidencia')
    acao = p.get('acao')
    if acao == 'FOTOS':
        return {'message': 'OK', 'acao': acao, 'countFotosInspecao': len(c['fotosInspecao']),
                'urlFotosInspecao': c['fotosInspecao']}
    if acao not in ('LIBERAR', 'AGUARDAR'):
        return {'message': 'ERRO'}
    a['status'] = 'LIBERADO' if acao == 'LIBERAR' else 'AGUARDANDO'
    providencia(c, a['idMsg'], 'Cliente liberou o inspetor' if acao == 'LIBERAR' else 'Cliente pediu que o inspetor aguarde')
    registra('inspecao', p, idMsg=a['idMsg'], acao=acao)
    return {'message': 'OK', 'acao': acao}


@rota('getProvidenciasAlarme')
def providencias(p):
    _, c = contexto(p, token=False)
    lista = c['providencias'].get(p.get('idProvidencia'), [])
    return {'message': 'OK', 'countProvidencias': len(lista), 'providencias': [{'descricaoProvidencia': t} for t in lista]}


# ---------------------------------------------------------------- emergencies, panic, safe entry

@rota('emergencia')
def emergencia(p):
    fone, c = contexto(p)
    acao, lat, lon = p.get('acao'), p.get('latitude', '0'), p.get('longitude', '0')
    nome = {'MEDICA': 'Emergência médica', 'VEICULAR': 'Pane veicular'}.get(acao, 'Emergência')
    evento(c, nome + ' solicitada pelo aplicativo', alarme=True, fone=fone,
           providencias=[f'Solicitação recebida pela central (latitude {lat}, longitude {lon})'])
    registra('emergencia', p, fone, acao=acao, latitude=lat, longitude=lon)
    return {'message': 'OK', 'acao': acao, 'semLocalizacao': '1' if float(lat) == 0 and float(lon) == 0 else '0'}


@rota('geraAlarmePanic')
def gera_alarme_panic(p):
    fone, c = contexto(p)
    e = evento(c, 'Pânico acionado pelo aplicativo', alarme=True, fone=fone, providencias=['Pânico recebido pela central'])
    ident = str(e['idMsg'])
    S['panicos'][ident] = {'idMessagePanico': ident, 'idConta': c['idConta'], 'telefone': fone['telefone'],
                           'status': 'ABERTO', 'locais': [{'latitude': p.get('latitude'), 'longitude': p.get('longitude')}]}
    registra('panico', p, fone, idMessagePanico=ident)
    return {'message': 'OK', 'idMessagePanico': ident}


@rota('atualizaLocalizacaoPanico')
def atualiza_localizacao(p):
    pan = S['panicos'].get(p.get('idMessagePanico'))
    if not pan:
        return {'message': 'ERRO'}
    if pan['status'] == 'CONCLUIDO':
        return {'message': 'CONCLUIDO'}
    pan['locais'].append({'latitude': p.get('latitude'), 'longitude': p.get('longitude')})
    registra('localizacaoPanico', p, idConta=pan['idConta'], idMessagePanico=pan['idMessagePanico'],
             latitude=p.get('latitude'), longitude=p.get('longitude'))
    return {'message': 'OK'}


@rota('entradaSegura')
def entrada_segura(p):
    fone, c = contexto(p)
    acao = p.get('acao')
    if acao == 'SEGURO':
        res = confere_senha(c, p.get('senha'))
        if res == 'WRONG_PASSWORD':
            return {'message': res}
        evento(c, 'Entrada segura finalizada', fone=fone)
    elif acao == 'NAOSEGURO':
        res = 'OK'
        evento(c, 'Entrada segura não finalizada no tempo', alarme=True, fone=fone,
               providencias=[f"Alerta recebido pela central (latitude {p.get('latitude')}, longitude {p.get('longitude')})"])
    else:
        return {'message': 'ERRO'}
    registra('entradaSegura', p, fone, acao=acao, coacao=res == 'COACAO_PASSWORD',
             latitude=p.get('latitude'), longitude=p.get('longitude'))
    return {'message': res}


# ---------------------------------------------------------------- account screens

def evento_saida(e):
    """Both history screens' fields: Historico2 (idMsg ... alarmeMensagem) and Historico (mesAno ... usuarioZona)."""
    e = dict(EVENTO, **e)
    dia, mes, ano = e['dataHora'].split(' ')[0].split('/')
    if e['nomeUsuario']:
        quem = (f"Usuário {e['numeroUsuario']} - " if e['numeroUsuario'] else '') + e['nomeUsuario']
    else:
        quem = e['nomeZona'] and f"Zona {e['numeroZona']} - {e['nomeZona']}"
    e.update(mesAno=f'{MESES[int(mes) - 1]}/{ano}', dataRecepcao=f"{dia}/{mes} {e['dataHora'].split(' ')[1]}",
             evento=e['descricaoEvento'], noParticao=str(e['numeroParticao']) if e['numeroParticao'] > 0 else '',
             usuarioZona=quem)
    return e


@rota('historico')
def historico(p):
    _, c = contexto(p, token=False)
    ini = int(p.get('contador') or 0)
    pagina = c['eventos'][ini:ini + 10]
    return {'message': 'OK', 'countAlarmes': len(pagina), 'contador': ini + len(pagina),
            'alarmes': [evento_saida(e) for e in pagina]}


@rota('os')
def ordem_servico(p):
    fone, c = contexto(p)
    evento(c, f"Ordem de serviço aberta para {p.get('data')}: {p.get('descricao')}", fone=fone)
    registra('os', p, fone, data=p.get('data'), descricao=p.get('descricao'))
    return {'message': 'OK'}


@rota('sac')
def sac(p):
    _, c = contexto(p, token=False)
    evento(c, 'Mensagem enviada ao SAC: ' + p.get('reclamacao', ''))
    registra('sac', p, reclamacao=p.get('reclamacao'))
    return {'message': 'OK'}


@rota('comercial')
def comercial(p):
    _, c = contexto(p, token=False)
    evento(c, 'Solicitação comercial enviada: ' + p.get('solicitacao', ''))
    registra('comercial', p, solicitacao=p.get('solicitacao'))
    return {'message': 'OK'}


@rota('plano')
def plano(p):
    _, c = contexto(p, token=False)
    s = c['servicos']
    return {'message': 'OK', 'countServicos': len(s),
            'servicos': [{'nome': x['nome'], 'qtd': str(x['qtd']), 'valor': reais(x['qtd'] * x['valor'])} for x in s],
            'totalQtd': str(sum(x['qtd'] for x in s)), 'totalValor': reais(sum(x['qtd'] * x['valor'] for x in s))}


@rota('boleto')
def boleto(p):
    _, c = contexto(p)
    if p.get('acao') != 'LISTAR':
        return {'message': 'ERRO'}
    return {'message': 'OK', 'acao': 'LISTAR', 'countBoletos': len(c['boletos']),
            'boletos': [dict(b, valor=reais(b['valor'])) for b in c['boletos']]}


@rota('getUsuariosSContaSomaseg')
def usuarios(p):
    _, c = contexto(p, token=False)
    return {'message': 'OK', 'countUsuarios': len(c['usuarios']), 'usuarios': c['usuarios']}


@rota('getZonasSContaSomaseg')
def zonas(p):
    _, c = contexto(p, token=False)
    return {'message': 'OK', 'countZonas': len(c['zonas']), 'zonas': c['zonas']}


@rota('getFotosSConta', 'getFotosSContaSomaseg')
def fotos(p):
    _, c = contexto(p, token=False)
    return {'message': 'OK', 'countFotos': len(c['fotos']), 'fotos': c['fotos']}


# ---------------------------------------------------------------- Pushy (JSON bodies)

@rota('register')
def pushy_register(p):
    token, auth = secrets.token_hex(11), secrets.token_hex(32)
    S['pushy'][token] = {'auth': auth, 'app': p.get('app'), 'androidId': p.get('androidId')}
    return {'token': token, 'auth': auth}


@rota('auth')
def pushy_auth(p):
    if S['pushy'].get(p.get('token'), {}).get('auth') == p.get('auth'):
        return {'success': True}
    return {'success': False, 'error': 'The provided token and auth do not match.'}


# ---------------------------------------------------------------- test-only control

@rota('__reset')
def ctl_reset(p):
    carregar()
    return {'message': 'OK'}


@rota('__state')
def ctl_state(p):
    return S


@rota('__versao')
def ctl_versao(p):
    S['ultimaVersao'] = p.get('ultimaVersao', '')
    return {'message': 'OK'}


@rota('__alarme')
def ctl_alarme(p):
    """The central raises an alarm as a panel would; answers the push payload (all String values)."""
    c = conta_por_id(p.get('idConta'))
    if not c:
        return {'message': 'ERRO'}
    tipo = p.get('tipo', 'VIOLACAO')
    zona = next((z for z in c['zonas'] if str(z['numero']) == p.get('noZona')), None)
    part = particao(c, p.get('noParticao')) or (zona and particao(c, str(zona['numeroParticao']))) or c['particoes'][0]
    zona = zona or next((z for z in c['zonas'] if str(z['numeroParticao']) == part['noParticao']), None)
    token = p.get('token') or next((t for t, v in reversed(list(S['tokens'].items())) if v['validado']
                                    and c['idConta'] in telefone(v['telefone'])['contas']), '')
    e = c['endereco']
    push = {'idConta': c['idConta'], 'idEmpresa': S['empresa']['idEmpresa'], 'nomeConta': c['nomeConta'],
            'token': token, 'idPainel': c['idConta'], 'noParticao': part['noParticao'], 'nomeParticao': part['nome'],
            'noZona': str(zona['numero']) if zona else '', 'nomeZona': zona['nome'] if zona else '',
            'protocoloCodigoEvento': tipo, 'temFotoInspecao': '0',
            'dadosParticao': json.dumps([{'idConta': c['idConta'], 'noParticao': x['noParticao'],
                                          'armada': x['armadoDesarmado']} for x in c['particoes']], ensure_ascii=False)}
    if tipo == 'MENSAGEM':
        return dict(push, tipoNotificacao=tipo, mensagem=p.get('mensagem') or f"{c['nomeConta']}: mensagem da central")
    if tipo in ('INSPETOR', 'CLEAR'):
        da_conta = [a for a in S['alarmes'].values() if a['idConta'] == c['idConta']]
        a = S['alarmes'].get(p.get('idMsg')) or (da_conta[-1] if da_conta else None)
        if not a:
            return {'message': 'ERRO'}
        push['idsMsgMobileApp'] = str(a['idMsg'])
        if tipo == 'CLEAR':
            a['status'] = 'ENCERRADO'
            providencia(c, a['idMsg'], 'Alarme encerrado pela central')
            return dict(push, tipoNotificacao=tipo, mensagem=f"{c['nomeConta']}: alarme encerrado")
        resposta = p.get('tipoResposta', 'AMBIENTEOK')
        texto = 'Inspetor informou ambiente OK' if resposta == 'AMBIENTEOK' else 'Inspetor informou ambiente violado'
        providencia(c, a['idMsg'], texto)
        return dict(push, tipoNotificacao=tipo, tipoResposta=resposta, protocoloCodigoEvento=resposta, mensagem=texto,
                    temFotoInspecao='1' if c['fotosInspecao'] else '0')
    if tipo not in TEXTO_ALARME:
        return {'message': 'ERRO'}
    texto = TEXTO_ALARME[tipo]
    ev = evento(c, texto, alarme=True, part=part, zona=zona if tipo == 'VIOLACAO' else None,
                providencias=['Alarme recebido pela central'])
    a = {'idMsg': ev['idMsg'], 'idConta': c['idConta'], 'tipo': tipo, 'noParticao': part['noParticao'],
         'status': 'ABERTO', 'aceitoPor': None, 'panico': None}
    S['alarmes'][str(ev['idMsg'])] = a
    push.update(tipoNotificacao='ALARME', tipoAlarme=tipo, idsMsgMobileApp=str(ev['idMsg']),
                mensagem=f"{c['nomeConta']}: {texto}", permiteArmar='1' if tipo == 'NARM' else '0')
    if tipo == 'VIOLACAO' and zona:
        zona['violada'] = 1
    if tipo == 'PANICOFORABASE':
        abertos = [k for k, v in S['panicos'].items() if v['idConta'] == c['idConta'] and v['status'] == 'ABERTO']
        a['panico'] = p.get('idMessagePanico') or (abertos[-1] if abertos else None)
        locais = S['panicos'][a['panico']]['locais'] if a['panico'] in S['panicos'] else []
        push.update(locais[-1] if locais else {}, ruaEstimada=e['rua'], numeroEstimado=e['numero'],
                    bairroEstimado=e['bairro'], cidadeEstimada=e['cidade'], estadoEstimado=e['estado'])
    return push


@rota('__conta')
def ctl_conta(p):
    c = conta_por_id(p.pop('idConta', None))
    if not c:
        return {'message': 'ERRO'}
    if p.pop('remover', None) == '1':
        S['contas'].remove(c)
    c.update({k: json.loads(v) for k, v in p.items()})
    return {'message': 'OK'}


@rota('__concluirPanico')
def ctl_concluir_panico(p):
    ids = [p['idMessagePanico']] if p.get('idMessagePanico') else [
        k for k, v in S['panicos'].items() if v['idConta'] == p.get('idConta') and v['status'] == 'ABERTO']
    for k in ids:
        pan = S['panicos'].get(k)
        if pan:
            pan['status'] = 'CONCLUIDO'
            c = conta_por_id(pan['idConta'])
            providencia(c, k, 'Pânico concluído pela central')
            evento(c, 'Pânico concluído pela central')
    return {'message': 'OK', 'concluidos': ids}


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.tratar('GET')

    def do_POST(self):
        self.tratar('POST')

    def tratar(self, metodo):
        url = urlsplit(self.path)
        nome = url.path.rstrip('/').rsplit('/', 1)[-1]
        n = int(self.headers.get('Content-Length') or 0)
        corpo = self.rfile.read(n).decode('utf-8', 'replace') if n else ''
        if nome in ('picture', 'snapshot.cgi', 'camera.cgi'):
            return self.camera(nome, url)
        if metodo == 'GET' and nome.endswith('.png') and os.path.isfile(os.path.join(IMG, nome)):
            with open(os.path.join(IMG, nome), 'rb') as f:
                return self.enviar(200, f.read(), 'image/png')
        f = ROTAS.get(nome)
        if not f:
            return self.enviar(404, b'{}')
        with LOCK:
            try:
                p = json.loads(corpo or '{}') if nome in ('register', 'auth') else campos(corpo or url.query)
                try:
                    r = f(p)
                except Reply as e:
                    r = e.body
            except Exception:
                traceback.print_exc()
                r = {'message': 'ERRO'}
            dados = json.dumps(r, ensure_ascii=False).encode('utf-8')
        self.enviar(200, dados)

    def camera(self, nome, url):
        """Snapshot of the camera of that kind and channel on this port, after checking its Basic or Digest credentials."""
        q = campos(url.query)
        tipo, canal = {'picture': ('hikvision', url.path.split('/')[-2][:-2]),
                       'snapshot.cgi': ('intelbras', q.get('channel', '')[2:]),
                       'camera.cgi': ('dguard', q.get('camera'))}[nome]
        with LOCK:
            cams = [k for c in S['contas'] for k in c['cameras'] if k['tipo'] == tipo and k.get('channel') == canal
                    and k.get('port') == self.server.server_address[1]]
        auth = self.headers.get('Authorization') or ''
        if not any(self.digest_ok(k, auth) if k.get('digest') else auth == 'Basic ' + base64.b64encode(
                f"{k['username']}:{k['password']}".encode()).decode() for k in cams):
            desafio = (f'Digest qop="auth", realm="camera", nonce="{CFG["nonce"]}", stale="FALSE"'
                       if any(k.get('digest') for k in cams) else 'Basic realm="camera"')
            return self.enviar(401, b'', 'text/plain', [('WWW-Authenticate', desafio)])
        with open(os.path.join(IMG, 'camera.png'), 'rb') as f:
            self.enviar(200, f.read(), 'image/png')

    def digest_ok(self, k, auth):
        """RFC 2617 Digest with qop=auth: the response the client computed from the camera's credentials."""
        d = dict(re.findall(r'(\w+)="?([^",]*)"?', auth[7:])) if auth.startswith('Digest ') else {}
        md5 = lambda s: hashlib.md5(s.encode()).hexdigest()
        esperado = md5(':'.join([md5(f"{k['username']}:camera:{k['password']}"), CFG['nonce'], d.get('nc', ''),
                                 d.get('cnonce', ''), d.get('qop', ''), md5(f"{self.command}:{self.path}")]))
        return d.get('username') == k['username'] and d.get('uri') == self.path and d.get('response') == esperado

    def enviar(self, status, corpo, tipo='application/json; charset=utf-8', extra=()):
        self.send_response(status)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(corpo)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(corpo)


def main():
    a = argparse.ArgumentParser(description='Stand-in for the portal server (see the top of this file).')
    a.add_argument('--cert', default=os.environ.get('PORTAL_CERT', 'target/portal/cert.pem'))
    a.add_argument('--key', default=os.environ.get('PORTAL_KEY', 'target/portal/key.pem'))
    a.add_argument('--data', default=os.environ.get('PORTAL_DATA', os.path.join(AQUI, 'data.json')))
    a.add_argument('--outbox', default=os.environ.get('PORTAL_OUTBOX', 'target/portal/outbox.txt'))
    a.add_argument('--host', default='127.0.0.1')
    a.add_argument('--port', type=int, default=443)
    a.add_argument('--camera-port', type=int)
    args = a.parse_args()
    CFG.update(data=args.data, outbox=args.outbox, nonce=secrets.token_hex(16))
    carregar()
    https = ThreadingHTTPServer((args.host, args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    cameras = ThreadingHTTPServer((args.host, args.camera_port or S['portaCameras']), Handler)
    threading.Thread(target=cameras.serve_forever, daemon=True).start()
    print(f'portal pronto: https://{args.host}:{args.port} cameras http://{args.host}:{cameras.server_address[1]}'
          f' outbox {args.outbox}', flush=True)
    https.serve_forever()


if __name__ == '__main__':
    main()
